/*
 * Exposes the local accounts of SznAccountManager to other apps through a content provider that is
 * read-only apart from a sync trigger. Each query or update first compares an optional env query
 * parameter with the manager's environment and returns nothing on a mismatch. A missing or
 * unparseable env only logs a warning, and the request then goes ahead. Queries ending in accounts
 * list every local account in one cursor, and account/<id> returns a single user. Updates ending
 * in sync block until remote accounts are synced. The manager is fetched from the application
 * context on every access.
 */
package cz.obrirel.auth

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

import kotlinx.coroutines.runBlocking

class SznAccountContentProvider : ContentProvider() {

    companion object {
        private const val LOGTAG = "SznAccountContentProvider"
        /**
         * Columns of the cursor built by listAccounts, in this order.
         */
        internal val CURSOR_USER = arrayOf(
            KEY_ACCOUNT_NAME,
            KEY_USER_ID,
            KEY_MASTER_TOKEN,
            KEY_DEFAULT_TIME,
            KEY_USER_INFO)

        internal const val KEY_ACCOUNT_NAME = "accountName"
        internal const val KEY_USER_ID = "userId"
        internal const val KEY_MASTER_TOKEN = "masterRefreshToken"
        internal const val KEY_DEFAULT_TIME = "accountDefaultTime"
        internal const val KEY_USER_INFO = "userInfo"

        // For optional content provider environment specification.
        const val QUERY_ENV = "env"

        const val PATH_LIST_ACCOUNTS = "accounts"
        const val PATH_ACCOUNT = "account"
        const val EXTRA_KEY_ACCOUNT_SET_VERSION = "accountSetVersion"
        const val EXTRA_KEY_REMOTE_API_VERSION = "remoteApiVersion"

        const val PATH_SYNC = "sync"
    }

    private val accountManager: SznAccountManager get() {
        return SznAccountManager.getInstance(context!!.applicationContext as Application, VersionCompatibilityCheck.currentCheck)
    }

    private val environment: SznEnvironment get() {
        return accountManager.authorizationInfo.environment
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        Log.d(LOGTAG, "Query: $uri")
        try {
            // valueOf throws on an empty or unknown name, so a missing env falls into the catch
            // and the request is served for this provider's own environment.
            val env = SznEnvironment.valueOf(uri.getQueryParameter(QUERY_ENV) ?: "")
            if (env != environment) {
                Log.d(LOGTAG, "Requested environment is $env, my is $environment, nothing to return...")
                return null
            }
        } catch (t: Throwable){
            Log.w(LOGTAG, "Invalid environment")
        }

        return when {
            uri.lastPathSegment == PATH_LIST_ACCOUNTS -> listAccounts()
            // Only the first segment is checked, so for account/42 the last segment, 42, is taken
            // as the userId.
            uri.pathSegments.first() == PATH_ACCOUNT -> getAccount(uri.lastPathSegment?.toInt() ?: 0)
            else -> null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        Log.d(LOGTAG, "Update: $uri")
        try {
            val env = SznEnvironment.valueOf(uri.getQueryParameter(QUERY_ENV) ?: "")
            if (env != environment) {
                Log.d(LOGTAG, "Requested environment is $env, my is $environment, nothing to return...")
                return 0
            }
        } catch (t: Throwable){
            Log.w(LOGTAG, "Invalid environment")
        }
        val remoteApiVersion = getRemoteApiVersion(uri.pathSegments)
        // Only a path ending in sync does any work, and the sync blocks the calling thread until
        // it finishes; the method returns 0 either way.
        if (uri.lastPathSegment == PATH_SYNC) runBlocking {
            accountManager.syncRemoteAccounts(remoteApiVersion)
        }
        return 0
    }

    private fun listAccounts(): Cursor {
        val accountSet = runBlocking { accountManager.getLocalAccounts() }
        val cursor = AccountCursor(CURSOR_USER)
        accountSet.accounts
            .mapNotNull { accountManager.getAccountInfo(it) }
            .forEach { it.asCursor(cursor) }
        cursor.extras.apply {
            putLong(EXTRA_KEY_ACCOUNT_SET_VERSION, accountSet.accountSetVersion)
            // The remote API version reported to clients is fixed at 1.
            putInt(EXTRA_KEY_REMOTE_API_VERSION, 1)
        }
        return cursor
    }

    private fun getAccount(accountId: Int): Cursor? {
        // Despite its name, this holds the matching SznUser, or null when no local account has
        // that userId, in which case the method returns null.
        val accountName = runBlocking { accountManager.getLocalAccounts().accounts.firstOrNull { it.userId == accountId } }
        return accountName
            ?.let { accountManager.getAccountInfo(it) }
            ?.let { it.asCursor() }
            ?.also { it.extras.putInt(EXTRA_KEY_REMOTE_API_VERSION, 1) }
    }

    /**
     * Reads the segment after version, so a path like version/2/sync gives 2; a path with no
     * version segment gives 0.
     */
    private fun getRemoteApiVersion(segments: List<String>): Int {
        return segments.indexOf("version").let {
            when {
                it < 0 -> 0
                else -> segments[it + 1].toInt()
            }
        }
    }

    // Not used
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    override fun onCreate(): Boolean {
        return true
    }
}
