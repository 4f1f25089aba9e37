/*
 * Runs a remote account sync on the given manager instance.
 */
package cz.obrirel.auth

private suspend fun createInstanceSync(instance: SznAccountManager) {
    instance.syncRemoteAccounts()
}
