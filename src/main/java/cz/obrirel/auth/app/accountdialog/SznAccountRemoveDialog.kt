/*
 * Decides how a log-out proceeds: it finds which other apps hold the same account and either logs
 * out at once or first asks for confirmation in a dialog listing those apps. showDialogIfNeed runs
 * the lookup in the activity's coroutine scope and passes the app list to showDialog, which builds
 * a Material alert dialog with one row per app. The user's answer goes to
 * listener.onAccountLogOut, onKeepAccount or onCancel, each reported to the optional stats.
 */
package cz.obrirel.auth.app.accountdialog

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import cz.obrirel.auth.CheckedVersions
import cz.obrirel.auth.R
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck
import cz.obrirel.auth.remoteaccounts.RemoteAccountProvider
import cz.obrirel.auth.remoteaccounts.RemoteAppInfo
import kotlinx.coroutines.launch

/**
 * Before log-out checks whether other apps use the same account and, if so,
 * asks the user to confirm removing the account from all of them.
 */
class SznAccountRemoveDialog(
    private val activity: FragmentActivity,
    private val user: SznUser,
    private val listener: ISznAccountDialogListener,
    private val dialogTheme: Int = R.style.SznAccountTheme,
    private val stats: ISznAccountDialogStats? = null,
    private val onKeepAccount: () -> Unit = {},
    private val onCancel: () -> Unit = {}
) {
    fun showDialogIfNeed() {
        val accountManager = SznAccountManager.getInstance(
            activity.application,
            CheckedVersions(VersionCompatibilityCheck.V917)
        )

        // Runs in the activity's lifecycleScope, so if the activity is destroyed first, neither
        // the log-out nor the dialog happens.
        activity.lifecycleScope.launch {
            val remoteAccountProvider = RemoteAccountProvider(activity,
                accountManager.authorizationInfo)

            val appsWithAccount =
                remoteAccountProvider.getAppsWithAccount(user)

            // With no other app holding the account there is nothing to confirm, so the log-out
            // goes through without a dialog.
            if (appsWithAccount.isEmpty())
                listener.onAccountLogOut(user)
            else {
                stats?.onUiEvent(SznDialogUiEvent.RemoveAccountFromAppsDialogShow)
                // The current app is added to the other apps, so with two other apps the dialog
                // lists three rows.
                showDialog(
                    listOf(RemoteAppInfo.createAppInfo(activity, activity.packageName)) + appsWithAccount,
                    onKeepAccount = onKeepAccount,
                    onCancel = onCancel
                )
            }
        }
    }

    private fun showDialog(
        remoteAppsList: List<RemoteAppInfo>,
        onKeepAccount : () -> Unit,
        onCancel : () -> Unit
    ) {
        // A Keep account click and a cancel by back press or outside tap log the same canceled
        // event but call different callbacks.
        MaterialAlertDialogBuilder(activity, dialogTheme)
            .setView(R.layout.dialog_account_remove)
            .setPositiveButton(R.string.remove) { _, _ ->
                stats?.onUiEvent(SznDialogUiEvent.RemoveAccountFromAppsConfirmed)
                listener.onAccountLogOut(user)
            }
            .setNegativeButton(R.string.keep_account) { _, _ ->
                stats?.onUiEvent(SznDialogUiEvent.RemoveAccountFromAppsCanceled)
                onKeepAccount.invoke()
            }
            .setOnCancelListener { _ ->
                stats?.onUiEvent(SznDialogUiEvent.RemoveAccountFromAppsCanceled)
                onCancel.invoke()
            }
            .show().apply {
                val appsWithAccountContainer =
                    this.findViewById<ViewGroup>(R.id.appsWithAccount)

                // Rows are inflated against the container only to take its layout params and are
                // attached by addView; if the layout has no appsWithAccount view, the rows are
                // inflated but never shown.
                val layoutInflater = this.layoutInflater
                // Sorting by name places the current app among the others rather than first.
                remoteAppsList.sortedBy { it.name }
                    .forEach { appInfo ->
                        val remoteAppView = layoutInflater.inflate(
                            R.layout.list_app_with_account,
                            appsWithAccountContainer,
                            false
                        )

                        remoteAppView.findViewById<ImageView>(R.id.appIcon)
                            .setImageDrawable(appInfo.icon)
                        remoteAppView.findViewById<TextView>(R.id.appName).text = appInfo.name

                        appsWithAccountContainer?.addView(remoteAppView)
                    }
            }
    }
}
