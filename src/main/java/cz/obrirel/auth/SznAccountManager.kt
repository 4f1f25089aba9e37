/*
 * Keeps one account manager per name, each storing user accounts and their tokens and working with
 * a token server. The manager stores each account's master token cut down to MASTER_SCOPES and
 * keeps app refresh and access tokens beside it; access tokens are refreshed on demand from the
 * app refresh token, or from the master token if that fails. Storage work runs on one
 * single-thread dispatcher and remote account queries on another. A timestamp version of the local
 * account set, kept in SharedPreferences, decides whether accounts reported by
 * RemoteAccountProvider are copied, merged or ignored. Registered callbacks hear of authorization
 * changes, removals and saved remote accounts.
 */
package cz.obrirel.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cz.obrirel.auth.accountstorage.IAccountStorage
import cz.obrirel.auth.accountstorage.sqlitestorage.AccountInfo
import cz.obrirel.auth.app.SznAccountActivity
import cz.obrirel.auth.app.accountdialog.ISznAccountDialogListener
import cz.obrirel.auth.app.accountdialog.SznAccountSelectDialog
import cz.obrirel.auth.dimodule.ApplicationComponents
import cz.obrirel.auth.exception.SznAccountUnauthorizedException
import cz.obrirel.auth.exception.SznInvalidStateException
import cz.obrirel.auth.exception.SznNoAccountException
import cz.obrirel.auth.exception.SznOAuthException
import cz.obrirel.auth.exception.SznOAuthRequestException
import cz.obrirel.auth.exception.SznRequestUnauthorized
import cz.obrirel.auth.exception.SznScopesNotAuthorized
import cz.obrirel.auth.exception.SznTokenStorageException
import cz.obrirel.auth.profile.UserProfileProvider
import cz.obrirel.auth.remoteaccounts.LocalAccountSet
import cz.obrirel.auth.remoteaccounts.RemoteAccountInfo
import cz.obrirel.auth.remoteaccounts.RemoteAccountProvider
import cz.obrirel.auth.remoteaccounts.RemoteAccountSet
import cz.obrirel.auth.token.ITokenProvider
import cz.obrirel.auth.token.ScopeCoder
import cz.obrirel.auth.token.Token
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class SznAccountManager private constructor(
        private val context: Application,
        val name: String,
        private val isRemoteEnabled: Boolean = true,
        val instanceId: String,
        val authorizationInfo: SznAuthorizationInfo,
) {
    companion object {

        /**
         * Intent extra keys used by login, where KEY_ACCOUNT_NAME, KEY_SCOPES and KEY_LOGIN_EXTRAS
         * carry the account name, scopes and extras to SznAccountActivity.
         */
        const val KEY_ACCOUNT_NAME = "authAccount"
        const val KEY_USER = "sznUser"
        const val KEY_SCOPES = "sznScopes"
        const val KEY_ACCOUNT_TYPE = "accountType"
        const val KEY_LOGIN_EXTRAS = "sznLoginExtras"
        const val KEY_INSTANCE_ID = "instanceId"

        /**
         * Merged into the scopes of every app token requested through obtainAccessToken, so app
         * tokens always carry these two scopes as well.
         */
        const val DEFAULT_SCOPES = "r:ucet,rus-login"
        const val DEFAULT_ACCOUNT_MANAGER_NAME = "accountDatabase"

        /**
         * The only scope kept on the master token that addAccount stores.
         */
        const val MASTER_SCOPES = "mobileapps"

        /**
         * Read at each use, so a logger set later still receives later errors and invalid states.
         */
        var logger: ISznAuthorizationLogger? = null
        /**
         * Read only in createInstance, so it must be set before the first instance for a name is
         * created, or DefaultInstanceIdProvider is used.
         */
        var instanceIdProvider: IInstanceIdProvider? = null

        var REMOTE_ACCESS_LOG_ENABLED = false

        const val LOGTAG = "SznAccountManager"

        /**
         * Written as the account version into every AccountInfo this class creates.
         */
        const val VERSION = 2
        const val REMOTE_API_VERSION = 1

        private const val PREFERENCES = "sznAccountManagerPreferences"

        private const val KEY_PREFERENCE_ACCOUNT_SELECTION_REQUIRED = "accountSelectionRequired"
        private const val KEY_ACCOUNT_SET_VERSION = "sznAccountSetVersion"

        /**
         * Instances by manager name, always read and written under sInstanceMutex.
         */
        private val sInstances = LinkedHashMap<String, SznAccountManager>()
        private val sInstanceMutex = Any()

        @JvmStatic
        fun getInstance(context: Application, compatibilityCheck: CheckedVersions): SznAccountManager {
            return getInstance(context, DEFAULT_ACCOUNT_MANAGER_NAME, compatibilityCheck)
        }

        @JvmStatic
        fun getInstance(context: Application, name: String, compatibilityCheck: CheckedVersions): SznAccountManager {
            // The fast path only reads the map under the lock, and createInstance checks again
            // under the lock, so callers racing for the same name end up with one shared instance.
            val accountManager = synchronized(sInstanceMutex) { sInstances[name] }
            return accountManager ?: createInstance(context, name, name == DEFAULT_ACCOUNT_MANAGER_NAME)
        }

        @JvmStatic
        private fun createInstance(application: Application, accountManagerName: String, remoteEnabled: Boolean): SznAccountManager {
            val instanceIdProvider = instanceIdProvider ?: DefaultInstanceIdProvider(application)

            val authInfo = SznAuthorizationInfo.obtainInfo(application)

            return synchronized(sInstanceMutex) {
                sInstances[accountManagerName] ?: SznAccountManager(application, accountManagerName, remoteEnabled, instanceIdProvider.instanceId, authInfo)
                        .also { sInstances[accountManagerName] = it }
                        .also { if (remoteEnabled) it.coroutineScope.launch { it.syncRemoteAccounts() } }
            }
        }

        @Throws(SznNoAccountException::class)
        private fun assertAccountExists(user: SznUser, accountInfo: AccountInfo?) {
            if (accountInfo == null) {
                throw SznNoAccountException(user)
            }
        }

        @Throws(SznAccountUnauthorizedException::class)
        private fun assertValidAuthorization(accountInfo: AccountInfo) {
            if (accountInfo.masterToken.isEmpty()) {
                throw SznAccountUnauthorizedException(accountInfo.accountName)
            }
        }

        @Throws(SznScopesNotAuthorized::class)
        private fun assertContainsScopes(accountInfo: AccountInfo, requiredScopes: String) {
            if (!ScopeCoder.containsScopes(accountInfo.scopes, requiredScopes)) {
                throw SznScopesNotAuthorized(accountInfo.accountName, requiredScopes)
            }
        }
    }

    /**
     * Main-thread scope used to launch the first remote sync after creation.
     */
    internal val coroutineScope = MainScope()

    /**
     * Storage and token provider are built per manager name, so accounts in differently named
     * managers are kept apart.
     */
    private val accountStorage: IAccountStorage = ApplicationComponents.provideAccountStorage(context, name)
    private val accountManagerCallbacks = ArrayList<IAccountManagerCallbacks>()
    private val callbacksMutex = Any()

    internal val tokenProvider = ApplicationComponents.provideTokenProvider(context, instanceId, authorizationInfo)

    /**
     * At most one thread and an unbounded queue, so all storage work sent here runs one task at a
     * time in submission order; the idle thread ends after 60 seconds. Nested withContext calls to
     * this same dispatcher don't dispatch again, so the single thread does not wait on itself.
     */
    private val localAccountsDispatcher = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()).asCoroutineDispatcher()
    /**
     * A separate single thread for remote account queries, so a slow query never holds up the
     * storage thread.
     */
    private val remoteApiDispatcher = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()).asCoroutineDispatcher()

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // Version of the local account set, compared with remote account sets when syncing
    private var accountSetVersion: Long
        get() = preferences.getLong(KEY_ACCOUNT_SET_VERSION, 0)
        set(value) {
            // commit writes synchronously, so the new version is on disk before the caller goes
            // on, for example before broadcastAccountSyncRequest.
            preferences.edit()
                    .putLong(KEY_ACCOUNT_SET_VERSION, value)
                    .commit()
        }

    fun login(resultActivity: Activity, scopes: String) {
        // Login with no preset account name, title or language, no extras and the light theme.
        login(resultActivity, "", scopes, "", "", null, SznAccountActivity.ThemeMode.Light)
    }

    @JvmOverloads
    fun login(resultActivity: Activity, accountName: String, scopes: String, titleId: String? = "", language: String = "", loginExtras: Bundle? = null, themeMode: SznAccountActivity.ThemeMode = SznAccountActivity.ThemeMode.Light) {
        val accountIntent = Intent(context, SznAccountActivity::class.java).apply {
            putExtra(KEY_ACCOUNT_NAME, accountName)
            putExtra(KEY_SCOPES, scopes)
            putExtra("sznAppCall", true)
            putExtra("sznSelectAccount", false)
            putExtra("titleId", titleId)
            putExtra(KEY_LOGIN_EXTRAS, loginExtras)
            putExtra("sznAccountManagerName", name)
            putExtra("language", language)
            putExtra("themeMode", themeMode.ordinal)
        }

        resultActivity.startActivityForResult(accountIntent, 0)
    }

    suspend fun getAccounts(): List<SznUser> {
        // Syncing first lets accounts added in other apps appear in the returned list.
        if (isRemoteEnabled) {
            syncRemoteAccounts()
        }
        return withContext(localAccountsDispatcher) {
            getLocalAccountsIntern().accounts
        }
    }

    internal suspend fun getLocalAccounts(): LocalAccountSet {
        return withContext(localAccountsDispatcher) {
            getLocalAccountsIntern()
        }
    }

    /**
     * Must be called on localAccountsDispatcher; the version and account list are read together so
     * callers compare a consistent pair.
     */
    internal fun getLocalAccountsIntern(): LocalAccountSet {
        return LocalAccountSet(accountSetVersion, accountStorage.getAccounts())
    }

    private fun getRemoteAccounts(): RemoteAccountSet? {
        // Null when remote is disabled, and whatever RemoteAccountProvider returns otherwise,
        // which may also be null.
        return if (isRemoteEnabled) {
            RemoteAccountProvider(context, authorizationInfo).getAccounts()
        } else {
            null
        }
    }

    suspend fun removeAccount(user: SznUser) {
        withContext(localAccountsDispatcher) {
            // The version is bumped before the removal, so the broadcast that follows presents
            // this set as the newest to other apps.
            accountSetVersion = System.currentTimeMillis()
            removeAccountFromLocal(user)
        }
        broadcastAccountSyncRequest()
    }

    private fun removeAccountFromLocal(user: SznUser) {
        Log.d(LOGTAG, "Removing account from local: ${user.accountName}")
        // A failed storage removal is only logged as an invalid state. Callbacks and the system
        // account removal happen only after a successful one.
        if (!accountStorage.removeAccount(user)) {
            logger?.logInvalidState(SznInvalidStateException("Failed to remove account: ${user.userId}"))
        } else {
            propagateAccountRemoved(user)
            try {
                // Errors from the system AccountManager are logged and swallowed, so the local
                // removal stands even if the settings entry stays.
                AccountManager.get(context).removeAccount(Account(user.accountName, authorizationInfo.accountType), null, null)
            } catch (e: Exception) {
                Log.e(LOGTAG, e.toString())
                logger?.logError(e)
            }
        }
    }

    @JvmOverloads
    fun authorizeHttpClient(client: OkHttpClient, user: SznUser, scopes: String, authMethod: SznAuthMethod, allowAccountSelect: Boolean = false): OkHttpClient {
        // Builds a new client from the given one, leaving the original client without the
        // interceptor.
        return client.newBuilder()
                .addInterceptor(SznAuthorizationInterceptor(this, user, scopes, authMethod, allowAccountSelect))
                .build()
    }

    suspend fun obtainAccessToken(user: SznUser, scopes: String): String {
        return obtainAccessTokenIntern(user, scopes)
    }

    private suspend fun obtainAccessTokenIntern(user: SznUser, scopes: String): String {
        val accountInfo = withContext(localAccountsDispatcher) {
            // Missing account gives SznNoAccountException, and an account with neither master nor
            // app refresh token gives SznAccountUnauthorizedException, both before any network
            // call.
            var accountInfo = accountStorage.getAccountInfo(user) ?: throw SznNoAccountException(user)
            if (accountInfo.masterToken.isEmpty() && accountInfo.refreshToken.isEmpty()) {
                throw SznAccountUnauthorizedException(accountInfo.accountName)
            }
            // When the stored token lacks a requested scope, the app tokens are dropped so that
            // refreshApplicationToken falls through to the master token and can ask for the wider
            // scope set.
            if (!ScopeCoder.containsScopes(accountInfo.scopes, scopes)) {
                Log.d(LOGTAG, "Have no requested scopes $scopes (have ${accountInfo.scopes})")
                accountInfo.accessToken = ""
                accountInfo.refreshToken = ""
                accountInfo.expirationTime = 0
            } else if (accountInfo.isAccessTokenValid()) {
                return@withContext accountInfo
            }
            val mergedScopes = ScopeCoder.mergeScopes(scopes, accountInfo.scopes)
            // The requested, stored and default scopes are united, so a refresh never loses a
            // scope the account already had. For example, requested "a" with stored "b" asks for
            // a, b, r:ucet and rus-login together.
            val tokenScopes = ScopeCoder.mergeScopes(mergedScopes, DEFAULT_SCOPES)
            accountInfo = refreshApplicationToken(accountInfo, tokenScopes)
            // The result is stored even when it came back unauthorized, so that state persists for
            // later calls.
            accountStorage.updateAccountInfo(accountInfo)
            accountInfo
        }
        // Checked after leaving the storage dispatcher, so callbacks run on the caller's context
        // before the exception is thrown.
        if (!accountInfo.isAuthorized()) {
            propagateUserUnauthorized(user)
            throw SznAccountUnauthorizedException(accountInfo.accountName)
        }
        return accountInfo.accessToken
    }

    /**
     * Prefers the app refresh token and falls back to the master token. It returns a copy of
     * accountInfo and never changes the passed object. Exceptions other than the two OAuth ones
     * propagate unchanged.
     */
    private suspend fun refreshApplicationToken(accountInfo: AccountInfo, scopes: String): AccountInfo {
        Log.d(LOGTAG, "Refreshing scopes for ${accountInfo.accountName} - $scopes")
        val token = try {
            if (accountInfo.refreshToken.isNotEmpty()) {
                Log.d(LOGTAG, "Refreshing access token using app refresh token ${accountInfo.accountName}")
                tokenProvider.refreshToken(accountInfo.refreshToken)
            } else if (accountInfo.masterToken.isNotEmpty()) {
                Log.d(LOGTAG, "Refreshing access token app token using master token ${accountInfo.accountName}")

                val tokenScopes = ScopeCoder.mergeScopes(scopes, DEFAULT_SCOPES)
                obtainAppToken(accountInfo.masterToken, tokenScopes)
            } else {
                // With no token of either kind there is nothing to refresh with, so a copy marked
                // unauthorized is returned.
                return accountInfo.copy().apply {
                    setUnauthorized()
                }
            }
        } catch (e: Exception) {
            Log.w(LOGTAG, e.toString())
            if (e is SznOAuthException || e is SznOAuthRequestException) {
                // After a failed app refresh token, the retry runs with that token cleared, so the
                // second call takes the master token path. The recursion ends there because the
                // refresh token is then empty.
                if (accountInfo.refreshToken.isNotEmpty()) {
                    // Could be worth trying master token
                    val infoWithoutRefresh = accountInfo.copy(
                            scopes = scopes,
                            refreshToken = "",
                            accessToken = "",
                            expirationTime = 0)
                    return refreshApplicationToken(infoWithoutRefresh, scopes)
                } else {
                    // The master token itself was rejected, so the copy is marked unauthorized and
                    // its scopes are cleared.
                    return accountInfo.copy().apply {
                        setUnauthorized()
                        this.scopes = ""
                    }
                }
            } else {
                throw e
            }
        }
        // Only scopes and the three app token fields change; the master token and every other
        // field carry over from accountInfo.
        return accountInfo.copy(
                scopes = scopes,
                refreshToken = token.refreshToken,
                accessToken = token.accessToken,
                expirationTime = token.expirationTime
        )
    }

    /**
     * The given refresh token is first weakened to the requested scopes with WeakenType.Preserve
     * and then exchanged for a fresh token pair. Empty scopes skip the weakening and exchange the
     * token as given.
     */
    private suspend fun obtainAppToken(refreshToken: String, scopes: String): Token {
        Log.d(LOGTAG, "Scopes to keep in app token: $scopes")
        val refreshTokenAfterRemoval = if (scopes.isNotEmpty()) {
            tokenProvider.weakenRefreshToken(refreshToken, scopes, ITokenProvider.WeakenType.Preserve)
        } else {
            refreshToken
        }
        return tokenProvider.refreshToken(refreshTokenAfterRemoval)
    }

    suspend fun peekAuthToken(user: SznUser): String? {
        return withContext(localAccountsDispatcher) {
            // Returns whatever the storage holds, with no validity check and no refresh.
            accountStorage.peekAccessToken(user)
        }
    }

    suspend fun invalidateAccessToken(user: SznUser) {
        withContext(localAccountsDispatcher) {
            invalidateAccessTokenIntern(user)
        }
    }

    suspend fun invalidateRefreshToken(user: SznUser) {
        // Clears the access and app refresh tokens but keeps the master token, so the next
        // obtainAccessToken goes through the master token path. A missing account is silently
        // ignored.
        withContext(localAccountsDispatcher) {
            val accountInfo = accountStorage.getAccountInfo(user)
            if (accountInfo != null) {
                accountInfo.accessToken = ""
                accountInfo.refreshToken = ""
                accountStorage.updateAccountInfo(accountInfo)
            }
        }
    }

    private fun invalidateAccessTokenIntern(user: SznUser) {
        // Failure is only logged, never thrown.
        if (!accountStorage.invalidateAccessToken(user)) {
            logger?.logInvalidState(SznInvalidStateException("Failed to invalid access token: ${user.userId}"))
        }
    }

    suspend fun revokeAuthorization(user: SznUser) {
        Log.d(LOGTAG, "Revoking authorization for: ${user.accountName}")
        val accountInfo = withContext(localAccountsDispatcher) {
            // Returns null for a missing account, which also skips the callbacks below.
            var accountInfo = accountStorage.getAccountInfo(user) ?: return@withContext null
            try {
                // A failed revoke call is only logged, so the account is still marked unauthorized
                // locally.
                tokenProvider.revokeToken(ITokenProvider.TokenType.Refresh, accountInfo.masterToken)
            } catch (e: Exception) {
                Log.e(LOGTAG, e.toString())
            }
            accountInfo.setUnauthorized()
            accountStorage.updateAccountInfo(accountInfo)
            accountInfo
        }
        if (accountInfo != null) {
            propagateUserUnauthorized(user)
        }
    }

    @Throws(SznTokenStorageException::class)
    internal suspend fun addAccount(token: Token, scopes: String): SznUser {
        Log.d(LOGTAG, "Adding new account: ${token.accountName}")
        val user = SznUser(token.accountName, token.userId)
        withContext(localAccountsDispatcher) {
            // The stored master token keeps only the master scope
            val weakenedMasterToken = tokenProvider.weakenRefreshToken(token.refreshToken, MASTER_SCOPES, ITokenProvider.WeakenType.Preserve)
            val appToken = obtainAppToken(token.refreshToken, scopes)
            val time = System.currentTimeMillis()
            val accountInfo = AccountInfo(
                    appToken.userId,
                    appToken.accountName,
                    scopes,
                    appToken.refreshToken,
                    appToken.accessToken,
                    time,
                    VERSION,
                    appToken.expirationTime,
                    time,
                    "",
                    weakenedMasterToken
            )
            accountSetVersion = time
            addAccountToLocal(accountInfo)
            try {
                // setDefaultAccount reports errors through its Result, and this catch also keeps
                // any thrown error from undoing the added account.
                setDefaultAccount(user)
            } catch (e: Exception) {
                Log.e(LOGTAG, "Setting account as active failed: $e")
            }
        }
        // Callbacks and the sync broadcast run after the storage work has finished, outside
        // localAccountsDispatcher.
        propagateUserAuthorized(user)
        broadcastAccountSyncRequest()
        return user
    }

    private fun addAccountToLocal(accountInfo: AccountInfo) {
        Log.d(LOGTAG, "Adding account to local: ${accountInfo.accountName}")

        accountStorage.addAccount(accountInfo)

        // Only the default-named manager, and only when authorizationInfo allows it, registers a
        // system account visible in device settings. Errors there are logged and the local account
        // is kept.
        if (authorizationInfo.showInSettings && name == DEFAULT_ACCOUNT_MANAGER_NAME) {
            try {
                AccountManager.get(context).addAccountExplicitly(Account(accountInfo.accountName, authorizationInfo.accountType), null, null)
            } catch (e: Exception) {
                Log.e(LOGTAG, e.toString())
                logger?.logError(e)
            }
        }
    }

    private fun broadcastAccountSyncRequest() {
        // Does nothing when remote is disabled, so managers with a non-default name never notify
        // other apps.
        if (isRemoteEnabled) {
            Log.d(LOGTAG, "Broadcasting account sync")
            RemoteAccountProvider(context, authorizationInfo).syncAccounts()
        }
    }

    private fun updateRefreshToken(user: SznUser, refreshToken: String) {
        if (!accountStorage.updateRefreshToken(user, refreshToken)) {
            logger?.logInvalidState(SznInvalidStateException("Failed to update refresh token: ${user.userId}"))
        }
    }

    /**
     * @param user User account to retrieve refresh token
     * @return Returns refresh token for given user account
     */
    suspend fun getRefreshToken(user: SznUser): String {
        return withContext(localAccountsDispatcher) {
            // A missing account is turned into SznNoAccountException rather than a null result.
            accountStorage.getRefreshToken(user) ?: throw SznNoAccountException(user)
        }
    }

    /**
     * @param user User account to retrieve scopes
     * @return Returns scopes granted to given user account
     */
    suspend fun getScopes(user: SznUser): String {
        return withContext(localAccountsDispatcher) {
            accountStorage.getScopes(user) ?: throw SznNoAccountException(user)
        }
    }

    /**
     * Queries auth server to determine scopes granted to given refresh token.
     */
    suspend fun getRefreshTokenScopes(refreshToken: String): String {
        // Runs on Dispatchers.IO instead of the storage dispatcher because it touches no local
        // storage.
        return withContext(Dispatchers.IO) {
            tokenProvider.listAuthorizedScopes(ITokenProvider.TokenType.Refresh, refreshToken)
        }
    }

    /**
     * Queries auth server to determine scopes granted to given access token.
     */
    suspend fun getAccessTokenScopes(accessToken: String): String {
        return withContext(Dispatchers.IO) {
            tokenProvider.listAuthorizedScopes(ITokenProvider.TokenType.Access, accessToken)
        }
    }

    /**
     * Queries auth server to determine scopes granted to master token in this SznAuthLib instance.
     *
     * @param user User account to check scopes of
     * @throws SznNoAccountException if no account is found
     */
    suspend fun getMasterTokenScopes(user: SznUser): String {
        return withContext(localAccountsDispatcher) {
            // Uses the master token, not the app refresh token, so the answer reflects what the
            // account could still obtain.
            val accountInfo = accountStorage.getAccountInfo(user) ?: throw SznNoAccountException(user)
            tokenProvider.listAuthorizedScopes(ITokenProvider.TokenType.Refresh, accountInfo.masterToken)
        }
    }

    /**
     * @param user User account for which scopes should be removed.
     * @param scopesToBeRemoved String with scopes to be removed (comma delimited string).
     * @return Returns scopes remaining on the account.
     */
    suspend fun removeScopes(user: SznUser, scopesToBeRemoved: String): String {
        return withContext(localAccountsDispatcher) {
            // Blank input changes nothing and returns the current scopes, or "" when there is no
            // account.
            if (scopesToBeRemoved.isBlank()) {
                return@withContext accountStorage.getScopes(user) ?: ""
            }
            // The server-side weakening happens before any local change, so if it throws, the
            // stored scopes and tokens stay as they were.
            val refreshToken = getRefreshToken(user)
            val refreshTokenAfterRemoval = tokenProvider.weakenRefreshToken(refreshToken, scopesToBeRemoved)

            // The access token is invalidated first, so no cached token with the removed scopes is
            // handed out afterwards.
            invalidateAccessTokenIntern(user)
            val updatedScopes = accountStorage.removeScopes(user, scopesToBeRemoved)
            updateRefreshToken(user, refreshTokenAfterRemoval)

            updatedScopes ?: ""
        }
    }

    /**
     * @param user User account to update.
     * @param scopesToBeKept Scopes that are required to remain on the token (comma delimited string).
     * @return Returns scopes remaining on the account.
     */
    suspend fun keepScopes(user: SznUser, scopesToBeKept: String): String {
        val accountInfo = withContext(localAccountsDispatcher) {
            accountStorage.getAccountInfo(user)
        }
        // These checks run in order: missing account, no master token, then scopes to keep not
        // granted. The !! depends on assertAccountExists having thrown for null.
        assertAccountExists(user, accountInfo)
        assertValidAuthorization(accountInfo!!)
        assertContainsScopes(accountInfo, scopesToBeKept)
        // ScopeCoder.removeScopes works out, from the stored scopes and the ones to keep, the set
        // that removeScopes takes away from the account.
        val scopesToBeRemoved = ScopeCoder.removeScopes(accountInfo.scopes, scopesToBeKept)
        return removeScopes(user, scopesToBeRemoved)
    }

    suspend fun getAccountVersion(user: SznUser): Int {
        return withContext(localAccountsDispatcher) {
            accountStorage.getAccountVersion(user)
        }
    }

    suspend fun setDefaultAccount(user: SznUser): Result<Boolean> {
        return withContext(localAccountsDispatcher) {
            // Exceptions, including SznNoAccountException, are caught and returned as
            // Result.failure, so this call does not throw them.
            try {
                setDefaultAccountIntern(user)
                Result.success(true)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    @Throws(SznNoAccountException::class)
    private fun setDefaultAccountIntern(user: SznUser) {
        val accountInfo = accountStorage.getAccountInfo(user) ?: throw SznNoAccountException(user)
        // Marks the account as chosen by stamping lastDefaultTime with the current time;
        // isAccountSelectionRequired reads this field.
        accountInfo.lastDefaultTime = System.currentTimeMillis()
        accountStorage.updateAccountInfo(accountInfo)
    }

    suspend fun getDefaultAccount(): SznUser? {
        return withContext(localAccountsDispatcher) {
            accountStorage.getDefaultAccount()?.let {
                SznUser(it.accountName, it.userId)
            }
        }
    }

    suspend fun findAccountByName(accountName: String): SznUser? {
        return withContext(localAccountsDispatcher) {
            // Returns the first local account with this exact name, or null; no remote sync
            // happens first.
            getLocalAccountsIntern().accounts.firstOrNull {
                it.accountName == accountName
            }
        }
    }

    suspend fun findAccountByUserId(userId: Int): SznUser? {
        return withContext(localAccountsDispatcher) {
            getLocalAccountsIntern().accounts.firstOrNull {
                it.userId == userId
            }
        }
    }

    /**
     * Makes the local set equal to the remote one. For example, local {A, B} and remote {B, C}
     * removes A, adds C and refreshes B's master token. Adopting the remote version at the end
     * makes the next sync see the two sets as equal.
     */
    private fun mergeRemoteAccounts(localAccounts: LocalAccountSet, remoteAccounts: RemoteAccountSet) {
        Log.d(LOGTAG, "Remote sync: Merge with ${remoteAccounts.packageName} - ${remoteAccounts.accountSetVersion}")

        val accountsToRemove = localAccounts.accounts.filter { localAccount ->
            remoteAccounts.accounts.none { it.user == localAccount }
        }

        val accountsToAdd = mutableListOf<RemoteAccountInfo>()
        val accountsToUpdate = mutableListOf<RemoteAccountInfo>()
        for (remoteAccount in remoteAccounts.accounts) {
            // Matching relies on SznUser equality between local users and the remote accounts'
            // users.
            if (localAccounts.accounts.contains(remoteAccount.user)) {
                accountsToUpdate.add(remoteAccount)
            } else {
                accountsToAdd.add(remoteAccount)
            }
        }

        Log.d(LOGTAG, "Remote sync: Adding accounts - ${accountsToAdd.map { it.user.accountName }}")
        Log.d(LOGTAG, "Remote sync: Removing accounts - ${accountsToRemove.map { it.accountName }}")
        Log.d(LOGTAG, "Remote sync: Updating accounts - ${accountsToUpdate.map { it.user.accountName }}")

        for (user in accountsToRemove) {
            // Goes through removeAccountFromLocal, so removed accounts also leave the system
            // AccountManager and trigger onAccountRemoved.
            removeAccountFromLocal(user)
        }
        for (remoteAccount in accountsToAdd) {
            addRemoteAccount(remoteAccount)
        }
        for (remoteAccount in accountsToUpdate) {
            updateLocalAccount(remoteAccount)
        }
        accountSetVersion = remoteAccounts.accountSetVersion
    }

    @Throws(IOException::class)
    suspend fun isAccountAuthorized(user: SznUser): Boolean {
        // The whole check, including its retry, runs inside localAccountsDispatcher; the network
        // step moves to Dispatchers.IO and frees that thread while it waits.
        return withContext(localAccountsDispatcher) {
            isAccountAuthorized(user, true)
        }
    }

    suspend fun hasAuthorizationTokens(user: SznUser): Boolean {
        return withContext(localAccountsDispatcher) {
            // Local check only: true when either the master or the app refresh token is stored,
            // with no server call.
            val accountInfo = accountStorage.getAccountInfo(user)
            if (accountInfo == null) {
                false
            } else {
                accountInfo.masterToken.isNotEmpty() || accountInfo.refreshToken.isNotEmpty()
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun isAccountAuthorized(user: SznUser, retryIfFail: Boolean): Boolean {
        val accountInfo = accountStorage.getAccountInfo(user) ?: return false
        return try {
            val scopes = accountInfo.scopes
            val accessToken = obtainAccessTokenIntern(user, scopes)
            // Verifies the access token against the auth server
            withContext(Dispatchers.IO) {
                tokenProvider.listAuthorizedScopes(ITokenProvider.TokenType.Access, accessToken)
            }
            true
        } catch (e: Exception) {
            when (e) {
                is SznAccountUnauthorizedException -> false
                is SznRequestUnauthorized, is SznOAuthException -> {
                    if (retryIfFail) {
                        invalidateAccessTokenIntern(user)
                        isAccountAuthorized(user, false)
                    } else {
                        false
                    }
                }
                else -> throw e
            }

        }
    }

    fun addAccountManagerCallbacks(callbacks: IAccountManagerCallbacks) {
        synchronized(callbacksMutex) {
            // The same callbacks object added twice is called twice; removal drops one occurrence.
            accountManagerCallbacks.add(callbacks)
        }
    }

    fun removeAccountManagerCallbacks(callbacks: IAccountManagerCallbacks) {
        synchronized(callbacksMutex) {
            accountManagerCallbacks.remove(callbacks)
        }
    }

    /**
     * Callbacks run synchronously on the calling thread, in registration order, while
     * callbacksMutex is held.
     */
    private fun propagateUserUnauthorized(user: SznUser) {
        synchronized(callbacksMutex) {
            accountManagerCallbacks.forEach {
                it.onAccountUnauthorized(user)
            }
        }
    }

    private fun propagateUserAuthorized(user: SznUser) {
        synchronized(callbacksMutex) {
            accountManagerCallbacks.forEach {
                it.onAccountAuthorized(user)
            }
        }
    }

    /**
     * Called from addRemoteAccount, so it runs on the localAccountsDispatcher thread.
     */
    private fun propagateRemoteAccountSaved(user: SznUser) {
        synchronized(callbacksMutex) {
            accountManagerCallbacks.forEach {
                it.onRemoteAccountSaved(user)
            }
        }
    }

    /**
     * Called from removeAccountFromLocal, so it runs on the localAccountsDispatcher thread during
     * removal or merge.
     */
    private fun propagateAccountRemoved(user: SznUser) {
        synchronized(callbacksMutex) {
            accountManagerCallbacks.forEach {
                it.onAccountRemoved(user)
            }
        }
    }

    /**
     * version is only logged; the sync itself always compares the account set versions.
     */
    internal suspend fun syncRemoteAccounts(version: Int) {
        Log.d(LOGTAG, "Syncing accounts by remote request with version $version")

        if (isRemoteEnabled) {
            syncRemoteAccounts()
        }
    }

    /**
     * The order of the checks matters. For example, local version 0 with remote version 0 copies
     * the remote accounts, because the local zero is tested before the remote one. Local 1000
     * against remote 2000 merges. Remote 0, equal versions, or a newer local version change
     * nothing.
     */
    internal suspend fun syncRemoteAccounts() {
        // Fetched on the remote thread first, then compared on the storage thread, so the local
        // set is read after the remote answer arrives.
        val remoteAccounts = withContext(remoteApiDispatcher) { getRemoteAccounts() }
        withContext(localAccountsDispatcher) {
            val localAccounts = getLocalAccountsIntern()
            if (remoteAccounts == null && localAccounts.accountSetVersion > 0) {
                Log.d(LOGTAG, "Remote sync: Has no other accounts, version is ok")
            } else if (remoteAccounts == null) {
                Log.d(LOGTAG, "Remote sync: Has no other accounts, initial version set")
                // Without remote accounts, the first sync only stamps a nonzero version so later
                // syncs take the first branch.
                accountSetVersion = System.currentTimeMillis()
            } else if (localAccounts.accountSetVersion == 0L) {
                Log.d(LOGTAG, "Remote sync: Has other accounts, initial copy and version set - ${remoteAccounts.packageName}")
                copyRemoteAccounts(remoteAccounts)
            } else if (localAccounts.accountSetVersion < remoteAccounts.accountSetVersion) {
                Log.d(LOGTAG, "Remote sync: Has other accounts with newer version, merging accounts - ${remoteAccounts.packageName}")
                mergeRemoteAccounts(localAccounts, remoteAccounts)
            } else if (remoteAccounts.accountSetVersion == 0L) {
                Log.d(LOGTAG, "Remote sync: Has other accounts from older auth lib, nothing to do - ${remoteAccounts.packageName}")
            } else if (remoteAccounts.accountSetVersion == localAccounts.accountSetVersion) {
                Log.d(LOGTAG, "Remote sync: Account sets are same, nothing to do - ${remoteAccounts.packageName}")
            } else {
                Log.d(LOGTAG, "Remote sync: Have newer account set, nothing to do - ${remoteAccounts.packageName}")
            }
        }
    }

    /**
     * Adds without removing anything, then sets the local version to the current time instead of
     * the remote set's version.
     */
    private fun copyRemoteAccounts(accounts: RemoteAccountSet) {
        Log.d(LOGTAG, "Remote sync: Copy from ${accounts.packageName} - ${accounts.accountSetVersion}")

        accounts.accounts.forEach(::addRemoteAccount)
        accountSetVersion = System.currentTimeMillis()
    }

    private fun addRemoteAccount(remoteAccount: RemoteAccountInfo) {
        // Existing accounts are skipped, so their tokens are kept.
        val accountExists = accountStorage.getAccountInfo(remoteAccount.user) != null
        if (!accountExists) {
            Log.d(LOGTAG, "Saving remote account: ${remoteAccount.user.accountName} - ${remoteAccount.packageName}")
            // The new row carries only user id, name and the remote master token, with empty
            // scopes and app tokens. The first obtainAccessToken for it therefore goes through the
            // master token path. It is stored directly, so no system account is registered for it.
            val accountInfo = AccountInfo(
                    remoteAccount.user.userId,
                    remoteAccount.user.accountName,
                    "",
                    "",
                    "",
                    0,
                    VERSION,
                    0,
                    0,
                    "",
                    remoteAccount.masterRefreshToken
            )
            accountStorage.addAccount(accountInfo)
            propagateRemoteAccountSaved(remoteAccount.user)
        }
    }

    private fun updateLocalAccount(remoteAccount: RemoteAccountInfo) {
        val remoteUser = remoteAccount.user
        val existingAccount = accountStorage.getAccountInfo(remoteAccount.user)
        if (existingAccount != null) {
            Log.d(LOGTAG, "Updating existing account from remote: ${remoteUser.accountName}")
            // Only the master token is replaced; app tokens, scopes and default time stay as
            // stored locally.
            existingAccount.masterToken = remoteAccount.masterRefreshToken
            accountStorage.updateAccountInfo(existingAccount)
        }
    }

    /**
     * Reads storage on the caller's thread, outside localAccountsDispatcher; copyAccount uses it
     * to read from another manager.
     */
    internal fun getAccountInfo(user: SznUser): AccountInfo? {
        return accountStorage.getAccountInfo(user)
    }

    suspend fun isAccountSelectionRequired(): Boolean {
        return withContext(localAccountsDispatcher) {
            val defaultAccount = accountStorage.getDefaultAccount()
            val required = preferences.getBoolean(KEY_PREFERENCE_ACCOUNT_SELECTION_REQUIRED, true)
            Log.d(LOGTAG, "Is account selection required: ${defaultAccount?.accountName} - ${defaultAccount?.lastDefaultTime} - $required")
            // True only when a default account exists, it has never been stamped by
            // setDefaultAccount, and the stored flag, which defaults to true, has not been
            // cleared.
            defaultAccount != null && defaultAccount.lastDefaultTime == 0L && required
        }
    }

    private fun setSelectionRequired(required: Boolean) {
        // apply writes asynchronously, unlike the commit used for the account set version.
        preferences.edit().putBoolean(KEY_PREFERENCE_ACCOUNT_SELECTION_REQUIRED, required).apply()
    }

    fun showAccountSelectionIfNeeded(activity: FragmentActivity, listener: ISznAccountDialogListener) {
        // Waits until the activity is resumed before checking. The flag is cleared before the
        // dialog is shown, and nothing in this class sets it back to true, so the automatic prompt
        // is offered at most once.
        activity.lifecycleScope.launchWhenResumed {
            if (isAccountSelectionRequired()) {
                setSelectionRequired(false)
                SznAccountSelectDialog(activity, listener).showDialogIfNeeded()
            }
        }
    }

    suspend fun copyAccount(fromAccountManager: SznAccountManager, user: SznUser) {
        // Copying into a manager with the same name does nothing, and so does a user missing from
        // the source manager.
        if (name == fromAccountManager.name) {
            return
        }
        val accountInfo = fromAccountManager.getAccountInfo(user) ?: return
        withContext(localAccountsDispatcher) {
            // Goes through addAccountToLocal, so the default-named manager may also register a
            // system account. The version bump and broadcast then present the change to other
            // apps.
            addAccountToLocal(accountInfo)
            accountSetVersion = System.currentTimeMillis()
        }
        broadcastAccountSyncRequest()
    }

    suspend fun obtainSaid(user: SznUser): Result<String> {
        val userProfileProvider = UserProfileProvider.createInstance(context)
        return try {
            // The cached profile is used when present; otherwise it is fetched. Any error is
            // returned as Result.failure instead of being thrown.
            val userInfo = userProfileProvider.getCachedUserInfo(user)
                    ?: userProfileProvider.getUserInfo(user)
            Result.success(userInfo.said)
        } catch (e: Exception) {
            Log.e(LOGTAG, "Obtain said error: $e")
            Result.failure(e)
        }
    }

    suspend fun isEmailSupported(user: SznUser): Result<Boolean> {
        val userProfileProvider = UserProfileProvider.createInstance(context)
        return try {
            // Same cache-then-fetch lookup as obtainSaid, returning the profile's email support
            // flag.
            val userInfo = userProfileProvider.getCachedUserInfo(user)
                    ?: userProfileProvider.getUserInfo(user)
            Result.success(userInfo.isEmailSupported)
        } catch (e: Exception) {
            Log.e(LOGTAG, "Obtain said error: $e")
            Result.failure(e)
        }
    }
}
