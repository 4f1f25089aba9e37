/*
 * Reacts to the shared account dialog by updating the app's AccountController after the base
 * listener has handled each event.
 */
package cz.obrirel.sreality.account

import androidx.appcompat.app.AppCompatActivity

import cz.obrirel.auth.SznUser
import cz.obrirel.auth.app.accountdialog.SznCommonAccountDialogListener
import cz.obrirel.sreality.SrealityApplication

class SrealityAccountDialogListener(private val activity: AppCompatActivity) :  SznCommonAccountDialogListener(activity, "r:sreality") {
    private fun getAccountController(): AccountController? {
        // The cast throws if the application is not a SrealityApplication.
        return (activity.getApplication() as SrealityApplication).accountController
    }

    /**
     * After a logout, the default account is reloaded asynchronously rather than cleared here.
     */
    override fun onAccountLogOut(user: SznUser) {
        super.onAccountLogOut(user)

        val accountController = getAccountController()
        accountController?.loadAccount()
    }

    /**
     * The chosen user becomes active right away, which also refreshes GCM registrations.
     */
    override fun onAccountSelected(user: SznUser) {
        super.onAccountSelected(user)

        val accountController = getAccountController()
        accountController?.setActiveAccount(user)
    }
}
