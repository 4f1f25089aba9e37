/*
 * Builds the account dialog from an AccountDialogViewModel. Observed LiveData fill the active
 * account row and the rows of the other accounts, while the app's actions come from the fragment
 * arguments. Each click reports a UI event to sznDialogStats, if one is set, and hands the choice
 * to the base class. The base class sends it as a fragment result and dismisses the dialog.
 * createInstance puts everything the dialog needs into the arguments, so it survives recreation of
 * the fragment.
 */
package cz.obrirel.auth.app.accountdialog

import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import cz.obrirel.auth.R
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.app.accountdialog.viewmodel.AccountDialogViewModel
import cz.obrirel.auth.app.accountdialog.viewmodel.AccountViewModel
import cz.obrirel.auth.databinding.ListAccountBinding

/**
 * The account dialog: the active account (a tap shows the profile), the other accounts to switch to, the app's
 * actions, adding an account and logging out of the active one.
 */
class SznAccountDialogFragment : SznBaseDialogFragment() {

    /**
     * Not kept in the arguments, so it is null after the fragment is recreated until the host sets
     * it again; events are then silently not reported.
     */
    var sznDialogStats: ISznAccountDialogStats? = null

    companion object {
        fun createInstance(
            actions: List<IAccountDialogAction>,
            defaultAccount: SznUser?,
            dialogTheme: Int,
            accountManagerName: String
        ) = SznAccountDialogFragment().apply {
            // These keys are read back by name: actions and defaultAccount in this class,
            // sznDialogTheme and accountManagerName in SznBaseDialogFragment.
            arguments = Bundle().apply {
                putParcelableArrayList("actions", ArrayList(actions))
                putParcelable("defaultAccount", defaultAccount)
                putInt("sznDialogTheme", dialogTheme)
                putString("accountManagerName", accountManagerName)
            }
        }
    }

    @Suppress("DEPRECATION")
    private val viewModel: AccountDialogViewModel by lazy {
        // The factory runs only when the provider holds no model for this fragment yet; after that
        // the stored model, built with the first defaultAccount, is returned.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AccountDialogViewModel(
                requireActivity().application as Application, sznAccountManager,
                arguments?.getParcelable("defaultAccount")
            ) as T
        })[AccountDialogViewModel::class.java]
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_account, null)
        val active = view.findViewById<ViewGroup>(R.id.activeAccount)
        val others = view.findViewById<ViewGroup>(R.id.otherAccounts)
        val actions = view.findViewById<ViewGroup>(R.id.actions)
        // The fragment itself is the observer's lifecycle owner. Each update clears the area and
        // adds the row again, and a null account leaves it empty.
        viewModel.activeAccount.observe(this) { account ->
            active.removeAllViews()
            account ?: return@observe
            active.addView(row(account, active) {
                sznDialogStats?.onUiEvent(SznDialogUiEvent.ActiveAccountClicked)
                onShowProfile(account.user)
            })
        }
        // The whole list is rebuilt on every change; a click on a row selects that account.
        viewModel.otherAccounts.observe(this) { accounts ->
            others.removeAllViews()
            accounts.forEach { account ->
                others.addView(row(account, others) {
                    sznDialogStats?.onUiEvent(SznDialogUiEvent.InactiveAccountClicked)
                    onAccountSelected(account.user)
                })
            }
        }
        // Actions are fixed when the dialog is created; each becomes a row with its label and its
        // icon at the start.
        arguments?.getParcelableArrayList<IAccountDialogAction>("actions")?.forEach { action ->
            val item = layoutInflater.inflate(R.layout.list_account_action, actions, false) as TextView
            item.text = action.label
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(action.iconRes, 0, 0, 0)
            // The active account is read at click time, so a click does nothing while there is
            // none and otherwise passes the account active at that moment.
            item.setOnClickListener { viewModel.activeAccount.value?.let { onAction(it.user, action) } }
            actions.addView(item)
        }
        view.findViewById<View>(R.id.addAccount).setOnClickListener {
            sznDialogStats?.onUiEvent(SznDialogUiEvent.AddAccountClick)
            onAddNewAccount()
        }
        view.findViewById<View>(R.id.logOut).setOnClickListener {
            // With no active account the click is ignored and no event is reported.
            val account = viewModel.activeAccount.value ?: return@setOnClickListener
            sznDialogStats?.onUiEvent(SznDialogUiEvent.RemoveAccountRequest)
            onAccountLogOut(account.user)
        }
        // The log-out button is made visible here, whatever the layout sets.
        view.findViewById<View>(R.id.logOut).isVisible = true
        return MaterialAlertDialogBuilder(requireContext(), getDialogTheme()).setView(view).create()
    }

    private fun row(account: AccountViewModel, parent: ViewGroup, onClick: () -> Unit): View {
        val binding = ListAccountBinding.inflate(layoutInflater, parent, false)
        // With the fragment as lifecycle owner, the binding's expressions can observe LiveData
        // while the fragment is alive.
        binding.lifecycleOwner = this
        binding.viewModel = account
        binding.root.setOnClickListener { onClick() }
        return binding.root
    }
}
