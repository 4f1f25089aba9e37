/*
 * Shows a standalone dialog over an activity for one account, with close, log-out and re-login
 * buttons. Each showDialog call creates a MainScope. That scope drives both the binding's
 * lifecycle, through asLifecycleOwner, and the view model's coroutines. The dismiss listener
 * cancels the scope, clears the dialog reference and passes the recorded DismissSource to
 * dismissCallback. Each button therefore records its source before the dialog closes.
 */
package cz.obrirel.auth.app.accountdialog

import android.app.Dialog
import android.view.View

import androidx.annotation.StyleRes
import androidx.fragment.app.FragmentActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import cz.obrirel.auth.R
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck
import cz.obrirel.auth.app.accountdialog.viewmodel.AccountViewModel
import cz.obrirel.auth.databinding.DialogAccountUnauthorizedBinding
import cz.obrirel.auth.isAuthorizationValidFlow
import cz.obrirel.auth.profile.UserProfileProvider

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

internal class SznAccountUnauthorizedDialog(
    private val activity: FragmentActivity,
    private val account: SznUser,
    private val listener: ISznAccountDialogListener,
    @StyleRes private val dialogTheme: Int = R.style.SznAccountTheme,
    private val stats: ISznAccountDialogStats? = null,
    private val dismissCallback: (DismissSource) -> Unit = {},
) {

    enum class DismissSource { Api, CloseButton, LogOutButton, ReloginButton, Cancelled, Unknown }

    // Written before each dismissal and read once in the dismiss listener; a back-press cancel
    // writes Cancelled before the dismiss listener runs.
    private var dismissSource = DismissSource.Unknown
    // Non-null only while the dialog is showing; the dismiss listener resets it.
    private var dialog: Dialog? = null

    fun showDialog() {
        val scope = MainScope()

        dialog = MaterialAlertDialogBuilder(activity, dialogTheme)
            .setView(R.layout.dialog_account_unauthorized)
            .setOnCancelListener {
                dismissSource = DismissSource.Cancelled
            }
            .setOnDismissListener {
                // Cancelling the scope ends the view model's coroutines and moves the binding's
                // lifecycle to DESTROYED.
                scope.cancel()
                dialog = null
                dismissCallback(dismissSource)
            }
            .show()
            .apply {
                // Outside touches are ignored, but the builder's default cancelable setting still
                // lets the back button cancel the dialog.
                setCanceledOnTouchOutside(false)
                findViewById<View>(R.id.accountDialog)?.let {
                    val accountBinding = DialogAccountUnauthorizedBinding.bind(it) ?: return@let
                    // The binding stays resumed until the scope is cancelled on dismiss.
                    accountBinding.lifecycleOwner = scope.asLifecycleOwner()
                    accountBinding.viewModel = AccountViewModel(
                        user = account,
                        userProfileProvider = UserProfileProvider.createInstance(activity),
                        active = true,
                        isAuthorized = SznAccountManager.getInstance(
                            activity.application,
                            VersionCompatibilityCheck.currentCheck
                        ).isAuthorizationValidFlow(account),
                        coroutineScope = scope
                    )

                    accountBinding.closeButton.setOnClickListener {
                        dismissSource = DismissSource.CloseButton
                        // Inside apply, this dismiss() is the Dialog's own method, not the class
                        // method, so CloseButton is kept rather than replaced by Api.
                        dismiss()
                    }

                    accountBinding.logOutUnauthrorizedButton.setOnClickListener {
                        dismissSource = DismissSource.LogOutButton
                        stats?.onUiEvent(SznDialogUiEvent.UnauthorizedRemoveAccountClicked)
                        dismiss()
                        // The listener is called after dismiss() has been requested, so it runs
                        // while the dialog is closing.
                        listener.onAccountLogOut(account)
                    }

                    accountBinding.reloginButton.setOnClickListener {
                        dismissSource = DismissSource.ReloginButton
                        stats?.onUiEvent(SznDialogUiEvent.UnauthorizedEnterPasswordClicked)
                        dismiss()
                        listener.onEnterPassword(account)
                    }
                }
            }
    }

    fun dismiss() {
        // Marks the close as coming from outside the dialog; if nothing is showing, only the
        // source changes.
        dismissSource = DismissSource.Api
        dialog?.dismiss()
    }
}
