/*
 * Looks up the account row's views once, then fills them from the view model once both the
 * lifecycle owner and the view model are set. The account name is set once and the bold user name
 * comes from LiveData. The name, avatar, premium, warning and unauthorized markers come from flows
 * collected in the owner's lifecycle scope.
 */
package cz.obrirel.auth.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cz.obrirel.auth.R
import cz.obrirel.auth.app.accountdialog.viewmodel.AccountViewModel
import cz.obrirel.auth.widget.loadImageUrl
import cz.obrirel.auth.widget.setBold
import kotlinx.coroutines.launch

/** An account row (layout list_account) bound to its [AccountViewModel] for as long as [lifecycleOwner] lives. */
open class ListAccountBinding protected constructor(val root: View) {

    private val avatar: ImageView = root.findViewById(R.id.accountAvatar)
    private val userName: TextView = root.findViewById(R.id.accountUserName)
    private val accountName: TextView = root.findViewById(R.id.accountName)
    private val premium: View = root.findViewById(R.id.accountPremium)
    private val warning: View = root.findViewById(R.id.accountWarning)
    private val unauthorized: View = root.findViewById(R.id.accountUnauthorized)

    /**
     * Either setter may come first; bind does nothing until both are non-null.
     */
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    var viewModel: AccountViewModel? = null
        set(value) {
            field = value
            bind()
        }

    /**
     * Each complete call starts a fresh set of observers and collectors, which run until the
     * owner's lifecycle ends. A null owner or view model leaves the views as they are.
     */
    private fun bind() {
        val owner = lifecycleOwner ?: return
        val vm = viewModel ?: return
        accountName.text = vm.accountName
        // A null isActive counts as not active.
        vm.isActive.observe(owner) { userName.setBold(it == true) }
        owner.lifecycleScope.launch { vm.userName.collect { userName.text = it } }
        owner.lifecycleScope.launch { vm.avatarUrl.collect { avatar.loadImageUrl(it, R.drawable.szn_avatar_placeholder) } }
        owner.lifecycleScope.launch { vm.isPremium.collect { premium.isVisible = it } }
        owner.lifecycleScope.launch { vm.hasWarning.collect { warning.isVisible = it } }
        owner.lifecycleScope.launch { vm.isAuthorized.collect { unauthorized.isVisible = !it } }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ListAccountBinding(inflater.inflate(R.layout.list_account, parent, attachToParent))
    }
}
