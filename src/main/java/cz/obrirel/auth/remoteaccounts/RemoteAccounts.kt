package cz.obrirel.auth.remoteaccounts

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.content.pm.PackageManager
import android.net.Uri
import cz.obrirel.auth.SznAccountContentProvider
import cz.obrirel.auth.SznAuthorizationInfo
import cz.obrirel.auth.SznUser

/** This app's accounts and the version of that set. */
class LocalAccountSet(val accountSetVersion: Long, val accounts: List<SznUser>)

/** The accounts another app on the device shares, and the version of its set. */
class RemoteAccountSet(val packageName: String, val accountSetVersion: Long, val accounts: List<RemoteAccountInfo>)

class RemoteAccountInfo(val user: SznUser, val masterRefreshToken: String, val packageName: String)

/** An app that shares an account. */
class RemoteAppInfo(val name: String, val icon: Drawable?) {
    companion object {
        fun createAppInfo(context: Context, packageName: String): RemoteAppInfo {
            val pm = context.packageManager
            return try {
                val info = pm.getApplicationInfo(packageName, 0)
                RemoteAppInfo(pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info))
            } catch (e: Exception) {
                RemoteAppInfo(packageName, null)
            }
        }
    }
}

/**
 * The accounts of the other apps on the device that share theirs: every content provider that answers
 * [ACTION_ACCOUNTS], except this app's own, asked for the accounts of the same sign-in environment.
 */
class RemoteAccountProvider(private val context: Context, private val authorizationInfo: SznAuthorizationInfo) {

    companion object {
        const val ACTION_ACCOUNTS = "cz.obrirel.auth.ACCOUNTS"
    }

    private fun authorities(): List<Pair<String, String>> =
        context.packageManager.queryIntentContentProviders(Intent(ACTION_ACCOUNTS), 0)
            .mapNotNull { it.providerInfo }
            .filter { it.packageName != context.packageName }
            .filter {
                context.packageManager.checkSignatures(context.packageName, it.packageName) ==
                    PackageManager.SIGNATURE_MATCH
            }
            .map { it.packageName to it.authority }

    private fun uri(authority: String, vararg path: String): Uri = Uri.Builder().scheme("content")
        .authority(authority).apply { path.forEach { appendPath(it) } }
        .appendQueryParameter(SznAccountContentProvider.QUERY_ENV, authorizationInfo.environment.name).build()

    /** The newest account set of another app, or null when no other app shares one. */
    fun getAccounts(): RemoteAccountSet? = authorities().mapNotNull { (packageName, authority) ->
        context.contentResolver.query(uri(authority, SznAccountContentProvider.PATH_LIST_ACCOUNTS), null, null, null, null)
            ?.use { cursor ->
                val accounts = ArrayList<RemoteAccountInfo>()
                while (cursor.moveToNext()) {
                    val user = SznUser(cursor.getString(0), cursor.getInt(1))
                    accounts.add(RemoteAccountInfo(user, cursor.getString(2), packageName))
                }
                RemoteAccountSet(packageName,
                    cursor.extras.getLong(SznAccountContentProvider.EXTRA_KEY_ACCOUNT_SET_VERSION), accounts)
            }
    }.maxByOrNull { it.accountSetVersion }

    /** Asks the other apps to sync their accounts with this app's. */
    fun syncAccounts() {
        authorities().forEach { (_, authority) ->
            context.contentResolver.update(uri(authority, "version", "1", SznAccountContentProvider.PATH_SYNC),
                ContentValues(), null, null)
        }
    }

    /** The other apps that have the user's account. */
    suspend fun getAppsWithAccount(user: SznUser): List<RemoteAppInfo> = authorities().filter { (_, authority) ->
        context.contentResolver.query(uri(authority, SznAccountContentProvider.PATH_ACCOUNT, user.userId.toString()),
            null, null, null, null)?.use { it.count > 0 } ?: false
    }.map { RemoteAppInfo.createAppInfo(context, it.first) }
}
