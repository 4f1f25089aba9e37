package cz.obrirel.auth

/** Changes of the accounts of a [SznAccountManager]. */
interface IAccountManagerCallbacks {
    fun onAccountUnauthorized(user: SznUser) {}
    fun onAccountAuthorized(user: SznUser) {}
    fun onAccountRemoved(user: SznUser) {}
    fun onRemoteAccountSaved(user: SznUser) {}
}
