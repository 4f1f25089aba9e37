package cz.obrirel.auth.app.accountdialog.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.isAuthorizationValidFlow
import cz.obrirel.auth.profile.UserProfileProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Viewmodel for the account dialog fragment.
 */
class AccountDialogViewModel(
    context: Application,
    private val accountManager: SznAccountManager,
    preselectedAccount: SznUser?,
) : AndroidViewModel(context) {

    //----------------------------------------------------------------------------------------------------------------------------------
    //#region Data

    /** Currently active user. */
    val activeAccount = MutableLiveData<AccountViewModel?>()

    /** List of the other (inactive) accounts. */
    val otherAccounts = MutableLiveData<List<AccountViewModel>>()

    /** Default account chosen when the view model was created. */
    var initDefaultAccount: SznUser? = null

    /**
     * Starts true and turns false once the accounts are read, also when there are none.
     */
    val isLoadingAccounts: MutableStateFlow<Boolean> = MutableStateFlow(true)

    //#endregion
    //----------------------------------------------------------------------------------------------------------------------------------
    //#region Implementation

    private val userInfoProvider: UserProfileProvider = UserProfileProvider.createInstance(context, accountManager.name)

    private val context = context

    //#endregion
    //----------------------------------------------------------------------------------------------------------------------------------
    //#region Init

    init {
        // Prepare account lists and the active one
        viewModelScope.launch {
            val accounts = accountManager.getAccounts()
            val defaultAccount = when {
                // A preselected user counts only if the manager still finds its userId; otherwise
                // use the stored default, then the first account.
                preselectedAccount != null && accountManager.findAccountByUserId(preselectedAccount.userId) != null -> preselectedAccount
                else -> accountManager.getDefaultAccount() ?: accounts.firstOrNull()
            }

            initDefaultAccount = defaultAccount

            // With no accounts, neither LiveData is set.
            if (defaultAccount != null) {
                activeAccount.value = AccountViewModel(
                    defaultAccount,
                    userInfoProvider,
                    true, //active
                    accountManager.isAuthorizationValidFlow(defaultAccount),
                    viewModelScope
                )

                // Matched by userId rather than by instance, so the active user is left out even
                // as a separate SznUser object.
                otherAccounts.value = accounts.filterNot { it.userId == defaultAccount.userId }.map {
                    AccountViewModel(
                        it,
                        userInfoProvider,
                        false, //inactive
                        accountManager.isAuthorizationValidFlow(it),
                        viewModelScope
                    )
                }
            }

            // Emitted after the LiveData values are set, so the lists are filled when loading
            // ends.
            isLoadingAccounts.emit(false)
        }
    }

    //#endregion
    //----------------------------------------------------------------------------------------------------------------------------------
    //#region Interface implementation

    fun selectAccount(user: SznUser) {
        // Runs in the background; the lists below change without waiting, and a failure is only
        // logged.
        viewModelScope.launch {
            try {
                accountManager.setDefaultAccount(user)
            } catch (ex: Exception) {
                Log.e("AccountDialogViewModel", ex.toString())
            }
        }

        // update active account
        val oldAccount = activeAccount.value
        val accountList = arrayListOf<AccountViewModel>().apply { otherAccounts.value?.let { accounts -> addAll(accounts) } }

        // If the user is not among the other accounts, newAccount is null, so activeAccount
        // becomes null.
        val newAccount = accountList.find { it.user.userId == user.userId }
        newAccount?.let {
            accountList.remove(it)
            it.isActive.value = true
        }
        oldAccount?.let {
            accountList.add(oldAccount)
            oldAccount.isActive.value = false
        }
        // Example: active B, others [C, A], select A: list becomes [C, B], sorted to [B, C].
        if (accountList.size > 1) accountList.sortBy { it.accountName }

        activeAccount.value = newAccount
        otherAccounts.value = accountList
    }

    //#endregion
}
