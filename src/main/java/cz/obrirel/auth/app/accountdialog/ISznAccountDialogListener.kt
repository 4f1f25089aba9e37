package cz.obrirel.auth.app.accountdialog

import cz.obrirel.auth.SznUser

/**
 * Listener for connection to showDialog
 *
 */
interface ISznAccountDialogListener {

    /**
     * On account selected from accounts list
     */
    fun onAccountSelected(user: SznUser)

    /**
     * User clicked on show profile in selected account, could open profile page in browser
     */
    fun onShowProfile(user: SznUser)

    /**
     * User clicked on action in selected account, see [AccountDialogAction]
     */
    fun onAction(user: SznUser, action: IAccountDialogAction)

    /**
     * User clicked on account to log-out
     */
    fun onAccountLogOut(user: SznUser)

    /**
     * User clicked on add new account at the list
     */
    fun onAddNewAccount()

    /**
     * User has to enter the password for the account again
     */
    fun onEnterPassword(user: SznUser)
}
