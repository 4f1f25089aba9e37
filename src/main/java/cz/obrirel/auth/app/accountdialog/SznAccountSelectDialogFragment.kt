/*
 * Builds a dialog that lists the accounts from the account manager as data-bound rows, with an
 * add-account control. The rows are loaded in a coroutine on the fragment's lifecycleScope, which
 * waits until the fragment is resumed. While the rows load, a loading indicator is shown and the
 * add button is hidden. Row clicks and add clicks first report a UI event to the optional stats
 * sink, then go to the base class's onAccountSelected or onAddNewAccount.
 */
package cz.obrirel.auth.app.accountdialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import cz.obrirel.auth.R
import cz.obrirel.auth.app.accountdialog.viewmodel.AccountViewModel
import cz.obrirel.auth.databinding.ListAccountBinding
import cz.obrirel.auth.isAuthorizationValidFlow
import cz.obrirel.auth.profile.UserProfileProvider

internal class SznAccountSelectDialogFragment :
    SznBaseDialogFragment() {

    /**
     * Set by the caller; while it is null, clicks are handled without reporting any event.
     */
    internal var sznDialogStats: ISznAccountDialogStats? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // show() runs before the apply block, so the layout given to setView is already inflated
        // when findViewById looks up its views.
        val dialog = MaterialAlertDialogBuilder(requireContext(), getDialogTheme())
            .setView(R.layout.dialog_account_selection)
            .setCancelable(false)
            .show().apply {
                // One profile provider is created per dialog and shared by every account row.
                val userProfileProvider =
                    UserProfileProvider.createInstance(requireContext(), accountManagerName)

                val accountContainer = findViewById<ViewGroup>(R.id.accounts)
                val inflater = layoutInflater
                setCanceledOnTouchOutside(false)

                findViewById<View>(R.id.addAccount)?.setOnClickListener {
                    sznDialogStats?.onUiEvent(SznDialogUiEvent.SsoAddAccountClicked)
                    onAddNewAccount()
                }

                // The block is suspended until the fragment reaches RESUMED, so rows are only
                // built for a visible fragment.
                this@SznAccountSelectDialogFragment.lifecycleScope.launchWhenResumed {
                    findViewById<View>(R.id.loadingIndicator)?.isVisible = true
                    findViewById<View>(R.id.addAccount)?.isVisible = false

                    // If this throws, the lines after the loop are not reached, so the loading
                    // indicator stays visible and the add button stays hidden.
                    val accounts = sznAccountManager.getAccounts()

                    for (account in accounts) {
                        // The row is not attached here; addView below inserts it at a chosen
                        // position.
                        val accountBinding =
                            ListAccountBinding.inflate(inflater, accountContainer, false)

                        accountBinding.viewModel = AccountViewModel(
                            user = account,
                            userProfileProvider = userProfileProvider,
                            active = false,
                            isAuthorized = sznAccountManager.isAuthorizationValidFlow(account),
                            coroutineScope = this@SznAccountSelectDialogFragment.lifecycleScope
                        )

                        // Lets the binding's observers follow the fragment's lifecycle, so they
                        // stop when the fragment is destroyed.
                        accountBinding.lifecycleOwner = this@SznAccountSelectDialogFragment

                        // Index 0 puts each new row above the earlier ones, so accounts A, B, C
                        // from getAccounts show as C, B, A. A missing container means the row is
                        // never shown.
                        accountContainer?.addView(accountBinding.root, 0)
                        accountBinding.root.apply {

                            setOnClickListener {
                                sznDialogStats?.onUiEvent(SznDialogUiEvent.SsoAccountClicked)
                                onAccountSelected(account)
                            }
                        }
                    }

                    findViewById<View>(R.id.loadingIndicator)?.isVisible = false
                    findViewById<View>(R.id.addAccount)?.isVisible = true
                }
            }

        return dialog
    }

    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return super.getDefaultViewModelCreationExtras()
    }
}
