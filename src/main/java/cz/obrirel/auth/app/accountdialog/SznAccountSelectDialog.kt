/*
 * Shows the account-selection dialog fragment, but only when the account manager named by
 * accountManagerName holds at least one account. showDialogIfNeeded checks the accounts in the
 * activity's coroutine scope, waits until the activity is resumed and then calls showDialog, which
 * wires the fragment's results to the listener and shows the fragment.
 */
package cz.obrirel.auth.app.accountdialog

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import cz.obrirel.auth.R
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.VersionCompatibilityCheck
import kotlinx.coroutines.launch

/**
 * Dialog to select or add account.
 *
 */
class SznAccountSelectDialog(
    private val activity: FragmentActivity,
    private val listener: ISznAccountDialogListener,
    private val dialogTheme: Int = R.style.SznAccountTheme,
    private val stats: ISznAccountDialogStats? = null,
    private val accountManagerName: String = "accountDatabase",
) {

    /**
     * If accounts list is not empty, shows dialog once the activity is resumed
     */
    fun showDialogIfNeeded() {
        activity.lifecycleScope.launch {
            val manager = SznAccountManager.getInstance(
                activity.application,
                accountManagerName,
                VersionCompatibilityCheck.currentCheck
            )
            // With no stored accounts nothing is shown and the listener receives no call.
            if (manager.getAccounts().isNotEmpty()) {
                activity.lifecycle.whenResumed {
                    showDialog()
                }
            }
        }
    }

    private fun showDialog() {
        // Registered with the activity as owner under the same request key as SznAccountDialog,
        // but with the caller's listener directly, so no authorization check runs on selection.
        activity.supportFragmentManager.setFragmentResultListener(
            "sznAccountDialogRequest",
            activity,
            SznBaseDialogFragment.ResultListener(listener))
        val selectDialogFragment = SznAccountSelectDialogFragment().apply {
            sznDialogStats = stats
            arguments = bundleOf(
                "sznDialogTheme" to dialogTheme,
                "accountManagerName" to accountManagerName
            )
        }
        selectDialogFragment.show(activity.supportFragmentManager, "SznAccountSelectDialog")
    }
}
