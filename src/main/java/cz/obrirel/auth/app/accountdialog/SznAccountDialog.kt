package cz.obrirel.auth.app.accountdialog

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import cz.obrirel.auth.R
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck
import kotlinx.coroutines.launch

/**
 * Account dialog for currently signed user and action. User can log out, log in with other account
 * perform action (dialog was shown to perform action)
 *
 */
class SznAccountDialog(
    private val activity: FragmentActivity,
    private val listener: ISznAccountDialogListener,
    private val actions: List<IAccountDialogAction> = emptyList(),
    private val defaultAccount: SznUser? = null,
    private val dialogTheme: Int = R.style.SznAccountTheme,
    private val stats: ISznAccountDialogStats? = null,
    private val accountManagerName: String = "accountDatabase",
) {

    /**
     * Internal listener which perform all user actions from listener.
     * Only modified action [onAccountLogOut].
     */
    private val _listener = object : ISznAccountDialogListener {
        override fun onAddNewAccount() {
            listener.onAddNewAccount()
        }

        // Log-out goes through SznAccountRemoveDialog, which calls the caller's
        // listener.onAccountLogOut only if no other app holds the account or the user confirms.
        // The caller's `listener` is passed, not `_listener`, so the confirmed log-out does not
        // come back into this override.
        override fun onAccountLogOut(user: SznUser) {
            SznAccountRemoveDialog(
                activity,
                user,
                listener,
                dialogTheme,
                stats
            ).showDialogIfNeed() //before deleting account - check and show dialog
        }

        override fun onAccountSelected(user: SznUser) {
            whenAuthorized(user) { listener.onAccountSelected(user) }
        }

        override fun onShowProfile(user: SznUser) {
            whenAuthorized(user) { listener.onShowProfile(user) }
        }

        override fun onAction(user: SznUser, action: IAccountDialogAction) {
            listener.onAction(user, action)
        }

        override fun onEnterPassword(user: SznUser) {
            listener.onEnterPassword(user)
        }
    }

    /**
     * An account the server no longer authorizes gets, in place of the choice, the unauthorized dialog: enter the
     * password again or log out. Without a connection the choice goes through.
     */
    private fun whenAuthorized(user: SznUser, choice: () -> Unit) {
        activity.lifecycleScope.launch {
            val authorized = runCatching {
                SznAccountManager.getInstance(activity.application, accountManagerName, VersionCompatibilityCheck.currentCheck)
                    .isAccountAuthorized(user)
            }.getOrDefault(true)
            if (authorized) choice() else SznAccountUnauthorizedDialog(activity, user, listener, dialogTheme, stats).showDialog()
        }
    }

    /**
     * Shows the dialog if the activity is resumed.
     */
    fun showDialog() {
        // If the activity is not resumed, the call does nothing. It is not deferred, and the
        // caller gets no callback.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Registering replaces any earlier listener for this request key, including one set by
            // SznAccountSelectDialog. With the activity as owner, the listener is removed when the
            // activity is destroyed.
            activity.supportFragmentManager.setFragmentResultListener(
                "sznAccountDialogRequest",
                activity,
                SznBaseDialogFragment.ResultListener(_listener)
            )
            SznAccountDialogFragment.createInstance(actions, defaultAccount, dialogTheme, accountManagerName).apply {
                sznDialogStats = stats
            }.show(activity.supportFragmentManager, "SznAccountDialog")
        }
    }
}
