package cz.obrirel.auth

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

/**
 * An observable Result of an asynchronous [SznAccountManager.getAccounts][cz.obrirel.auth.SznAccountManager.getAccounts]
 *
 * @return a Result of a List of [SznUser]s.
 */
suspend fun SznAccountManager.getAccountsResult(): Result<List<SznUser>> {
    // Any exception thrown by getAccounts, including cancellation, becomes a failed Result. The
    // other *Result wrappers below behave the same, so callers never see a throw from them.
    return runCatching { getAccounts() }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.removeAccount][cz.obrirel.auth.SznAccountManager.removeAccount]
 *
 */
suspend fun SznAccountManager.removeAccountResult(user: SznUser): Result<Unit> {
    return runCatching { removeAccount(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.obtainAccessToken][cz.obrirel.auth.SznAccountManager.obtainAccessToken]
 *
 * @return a Result of a [SznUser]'s access token.
 */
suspend fun SznAccountManager.obtainAccessTokenResult(user: SznUser, scope: String): Result<String> {
    return runCatching { obtainAccessToken(user, scope) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.peekAuthToken][cz.obrirel.auth.SznAccountManager.peekAuthToken]
 *
 * @return a Result of an authToken.
 */
suspend fun SznAccountManager.peekAuthTokenResult(user: SznUser): Result<String?> {
    return runCatching { peekAuthToken(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.invalidateAccessToken][cz.obrirel.auth.SznAccountManager.invalidateAccessToken]
 *
 */
suspend fun SznAccountManager.invalidateAccessTokenResult(user: SznUser): Result<Unit> {
    return runCatching { invalidateAccessToken(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.invalidateRefreshToken][cz.obrirel.auth.SznAccountManager.invalidateRefreshToken]
 *
 */
suspend fun SznAccountManager.invalidateRefreshTokenResult(user: SznUser): Result<Unit> {
    return runCatching { invalidateRefreshToken(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.revokeAuthorization][cz.obrirel.auth.SznAccountManager.revokeAuthorization]
 *
 */
suspend fun SznAccountManager.revokeAuthorizationResult(user: SznUser): Result<Unit> {
    return runCatching { revokeAuthorization(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getRefreshToken][cz.obrirel.auth.SznAccountManager.getRefreshToken]
 *
 * @return a Result of a refreshToken.
 */
suspend fun SznAccountManager.getRefreshTokenResult(user: SznUser): Result<String> {
    return runCatching { getRefreshToken(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getScopes][cz.obrirel.auth.SznAccountManager.getScopes]
 *
 * @return a Result of a scopes.
 */
suspend fun SznAccountManager.getScopesResult(user: SznUser): Result<String> {
    return runCatching { getScopes(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getRefreshTokenScopes][cz.obrirel.auth.SznAccountManager.getRefreshTokenScopes]
 *
 * @return a Result of the refreshToken's scopes.
 */
suspend fun SznAccountManager.getRefreshTokenScopesResult(refreshToken: String): Result<String> {
    return runCatching { getRefreshTokenScopes(refreshToken) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getAccessTokenScopes][cz.obrirel.auth.SznAccountManager.getAccessTokenScopes]
 *
 * @return a Result of the accessToken's scopes.
 */
suspend fun SznAccountManager.getAccessTokenScopesResult(accessToken: String): Result<String> {
    return runCatching { getAccessTokenScopes(accessToken) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getMasterTokenScopes][cz.obrirel.auth.SznAccountManager.getMasterTokenScopes]
 *
 * @return a Result of the masterToken's scopes.
 */
suspend fun SznAccountManager.getMasterTokenScopesResult(user: SznUser): Result<String> {
    return runCatching { getMasterTokenScopes(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.removeScopes][cz.obrirel.auth.SznAccountManager.removeScopes]
 *
 * @return a Result of a String.
 */
suspend fun SznAccountManager.removeScopesResult(user: SznUser, scopes: String): Result<String> {
    return runCatching { removeScopes(user, scopes) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.keepScopes][cz.obrirel.auth.SznAccountManager.keepScopes]
 *
 * @return a Result of a String.
 */
suspend fun SznAccountManager.keepScopesResult(user: SznUser, scopes: String): Result<String> {
    return runCatching { keepScopes(user, scopes) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getAccountVersion][cz.obrirel.auth.SznAccountManager.getAccountVersion]
 *
 * @return a Result of an Integer.
 */
suspend fun SznAccountManager.getAccountVersionResult(user: SznUser): Result<Int> {
    return runCatching { getAccountVersion(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.getDefaultAccount][cz.obrirel.auth.SznAccountManager.getDefaultAccount]
 *
 * @return a Result of a [SznUser]'s default account.
 */
suspend fun SznAccountManager.getDefaultAccountResult(): Result<SznUser?> {
    return runCatching { getDefaultAccount() }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.findAccountByName][cz.obrirel.auth.SznAccountManager.findAccountByName]
 *
 * @return a Result of a [SznUser]'s result account.
 */
suspend fun SznAccountManager.findAccountByNameResult(name: String): Result<SznUser?> {
    return runCatching { findAccountByName(name) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.findAccountByUserId][cz.obrirel.auth.SznAccountManager.findAccountByUserId]
 *
 * @return a Result of a [SznUser]'s result account.
 */
suspend fun SznAccountManager.findAccountByUserIdResult(userId: Int): Result<SznUser?> {
    return runCatching { findAccountByUserId(userId) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.isAccountAuthorized][cz.obrirel.auth.SznAccountManager.isAccountAuthorized]
 *
 * @return a Result of an account's authorized status.
 */
suspend fun SznAccountManager.isAccountAuthorizedResult(user: SznUser): Result<Boolean> {
    return runCatching { isAccountAuthorized(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.hasAuthorizationTokens][cz.obrirel.auth.SznAccountManager.hasAuthorizationTokens]
 *
 * @return a Result of an account's tokens authorization status.
 */
suspend fun SznAccountManager.hasAuthorizationTokensResult(user: SznUser): Result<Boolean> {
    return runCatching { hasAuthorizationTokens(user) }
}

/**
 * An observable Result of an asynchronous [SznAccountManager.copyAccount][cz.obrirel.auth.SznAccountManager.copyAccount]
 *
 * @param toManager the [SznAccountManager].
 * @param user the [SznUser] to be copied
 */
suspend fun SznAccountManager.copyAccountResult(toManager: SznAccountManager, user: SznUser): Result<Unit> {
    return runCatching { copyAccount(toManager, user) }
}

/**
 * Return a flow with [Boolean] that indicates if authorization is valid or not
 * Use the flow result where authorization is needed
 *
 * @param user the account [SznUser]
 * @return the [Flow] containing true if authorized, false otherwise
 */
fun SznAccountManager.isAuthorizationValidFlow(user: SznUser): Flow<Boolean> {
    // Emits true first, then the result of a live isAccountAuthorized check, then every
    // authorization change for this user. conflate means a slow collector gets only the latest
    // state, which suits a current-status value.
    return callbackFlow {
        Log.d(
            "AuthorizationCheck",
            "Subscribing auth. validation for $user"
        )

        // Guards the sends so a check result never follows a newer callback value.
        val lock = Any()
        var changed = false

        val listener = object : IAccountManagerCallbacks {
            override fun onAccountUnauthorized(_user: SznUser) {
                // The callbacks fire for every account, so events are matched on userId only, not
                // on the whole SznUser object.
                if (_user.userId == user.userId) {
                    Log.d(
                        "AuthorizationCheck",
                        "User is not authorized: ${_user.accountName}"
                    )
                    // trySend does not suspend, so it can run on whatever thread calls the
                    // callback. Once the flow is closed, the send simply fails and is ignored.
                    synchronized(lock) { changed = true; trySend(false) }
                }
            }

            override fun onAccountAuthorized(_user: SznUser) {
                if (_user.userId == user.userId) {
                    Log.d(
                        "AuthorizationCheck",
                        "User is authorized: ${_user.accountName}"
                    )
                    synchronized(lock) { changed = true; trySend(true) }
                }
            }

            override fun onAccountRemoved(_user: SznUser) {
                if (_user.userId == user.userId) {
                    Log.d(
                        "AuthorizationCheck",
                        "User is removed - not authorized: ${_user.accountName}"
                    )
                    synchronized(lock) { changed = true; trySend(false) }
                }
            }

            // Saving a remote account does not change authorization state, so it emits nothing.
            override fun onRemoteAccountSaved(_user: SznUser) {
            }

        }

        // Collectors get a value at once without waiting for the blocking check. Authorization is
        // assumed until the check or a callback says otherwise.
        trySend(true) // Emit default value
        // The listener is registered before the check, so a change that arrives while the check
        // runs is still delivered. If the collector is already gone, nothing is registered.
        if (isActive) {
            addAccountManagerCallbacks(listener)
        }

        // Immediate return is false when auth is not valid
        launch(Dispatchers.IO) {
            // isAccountAuthorized may block, so it runs on Dispatchers.IO rather than the
            // collector's dispatcher.
            val isValid = try {
                isAccountAuthorized(user)
            } catch (e: java.lang.Exception) {
                Log.e("SznAccountManagerKtx", e.toString())
                // If the check throws, only the check is given up. The flow keeps the default true
                // and still follows callbacks instead of failing.
                return@launch
            }
            try {
                Log.d(
                    "AuthorizationCheck",
                    "User active check is authorized $isValid: ${user.accountName}"
                )
                synchronized(lock) { if (!changed) trySend(isValid) }

            } catch (e: java.lang.Exception) {
                Log.e("SznAccountManagerKtx", e.toString())
            }
        }

        // Suspends until the collector cancels. The listener is then removed, so the manager no
        // longer holds this channel.
        awaitClose {
            Log.d(
                "AuthorizationCheck",
                "Unsubscribing auth. validation for $user"
            )
            removeAccountManagerCallbacks(listener)

        }
    }
        .conflate()
}

/**
 * Return a flow with [SznUser] that indicates if authorization is valid or not
 * Use the flow result where authorization is needed
 *
 * @param user the account [SznUser]
 * @return the [Flow] containing execution [SznUser] or null, if not authorized
 */
fun SznAccountManager.filterAuthorizedUser(user: SznUser): Flow<SznUser?> {
    // Same protocol as isAuthorizationValidFlow, but it emits the user itself while authorized and
    // null while not. Collectors can use the value directly instead of mapping a Boolean.
    return callbackFlow {
        val listener = FilterAuthorizedUserCallbacks(
            user,
            this
        )

        // Treated as authorized until the check or a callback says otherwise.
        trySend(user) // Emit default value
        if (isActive) {
            addAccountManagerCallbacks(listener)
        }

        // Immediate return is false when auth is not valid
        launch(Dispatchers.IO) {
            val isValid = try {
                isAccountAuthorized(user)
            } catch (e: java.lang.Exception) {
                Log.e("SznAccountManagerKtx", e.toString())
                // A failed check leaves the flow showing the default user, and callbacks still
                // update it.
                return@launch
            }
            try {
                synchronized(listener) { if (!listener.changed) { if (isValid) trySend(user) else trySend(null) } }
            } catch (e: java.lang.Exception) {
                Log.e("SznAccountManagerKtx", e.toString())
            }
        }

        awaitClose {
            removeAccountManagerCallbacks(listener)

        }
    }
        .conflate()
}

/**
 * Bridges the manager's callbacks into the producer channel for one user. It must be removed in
 * awaitClose, or the manager keeps the scope reachable.
 */
private class FilterAuthorizedUserCallbacks(
    private val observedUser: SznUser,
    private val scope: ProducerScope<SznUser?>
) : IAccountManagerCallbacks {
    var changed = false

    override fun onAccountUnauthorized(user: SznUser) {
        if (observedUser.userId == user.userId) {
            Log.d(
                "AuthorizationCheck",
                "User is not authorized: ${user.accountName}"
            )
            // A null value means both "unauthorized" and "removed", so collectors cannot tell
            // these two apart.
            synchronized(this) { changed = true; scope.trySend(null) }
        }
    }

    override fun onAccountAuthorized(user: SznUser) {
        if (observedUser.userId == user.userId) {
            Log.d(
                "AuthorizationCheck",
                "User is authorized: ${user.accountName}"
            )
            // Emits the SznUser passed by the callback, not observedUser, so collectors get the
            // manager's current instance for that userId.
            synchronized(this) { changed = true; scope.trySend(user) }

        }
    }

    override fun onAccountRemoved(user: SznUser) {
        if (observedUser.userId == user.userId) {
            Log.d(
                "AuthorizationCheck",
                "User is removed - not authorized: ${user.accountName}"
            )
            synchronized(this) { changed = true; scope.trySend(null) }
        }
    }

    /**
     * Ignored, as in isAuthorizationValidFlow.
     */
    override fun onRemoteAccountSaved(user: SznUser) {
    }
}
