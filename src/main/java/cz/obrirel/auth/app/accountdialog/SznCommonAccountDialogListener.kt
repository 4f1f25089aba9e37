package cz.obrirel.auth.app.accountdialog

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck
import cz.obrirel.auth.profile.UserProfileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * What the account dialog does for most apps: a selected account becomes the default, log-out removes the account
 * from this device, adding an account or entering the password again opens the login, the profile opens in the
 * browser, and the app's own actions are left to the subclass.
 */
open class SznCommonAccountDialogListener(
    private val activity: FragmentActivity,
    private val scopes: String,
) : ISznAccountDialogListener {

    protected val accountManager: SznAccountManager
        get() = SznAccountManager.getInstance(activity.application, VersionCompatibilityCheck.currentCheck)

    override fun onAccountSelected(user: SznUser) {
        activity.lifecycleScope.launch { accountManager.setDefaultAccount(user) }
    }

    override fun onShowProfile(user: SznUser) {
        activity.lifecycleScope.launch {
            runCatching { UserProfileProvider.createInstance(activity).getUserProfileUrl(user) }
                .onSuccess { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                .onFailure {
                    if (it is CancellationException) throw it
                    Toast.makeText(activity, it.localizedMessage ?: it.toString(), Toast.LENGTH_SHORT).show()
                }
        }
    }

    override fun onAction(user: SznUser, action: IAccountDialogAction) {
    }

    override fun onAccountLogOut(user: SznUser) {
        activity.lifecycleScope.launch { accountManager.removeAccount(user) }
    }

    override fun onAddNewAccount() {
        accountManager.login(activity, scopes)
    }

    override fun onEnterPassword(user: SznUser) {
        accountManager.login(activity, user.accountName, scopes)
    }
}
