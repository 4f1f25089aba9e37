package cz.obrirel.auth

/**
 * List all local accounts.
 */
internal suspend fun accountsOf(instance: SznAccountManager): List<SznUser> {
    return instance.getLocalAccountsIntern().accounts
}
