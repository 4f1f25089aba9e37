/*
 * Keeps the raw user info JSON in the userInfoData field of an existing account record, found by
 * the user's id, and rebuilds a UserInfo from it on read. Both methods switch to Dispatchers.IO
 * for the database work.
 */
package cz.obrirel.auth.profile.api

import android.util.Log
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.accountstorage.sqlitestorage.AccountDatabase
import cz.obrirel.auth.profile.UserInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DatabaseUserInfoStorage(private val accountDatabase: AccountDatabase): IUserInfoStorage {

    override suspend fun getUserInfo(user: SznUser): UserInfo? = withContext(Dispatchers.IO) {
        accountDatabase.accountInfoDao().getAccountInfo(user.userId)?.let {
            // Null or empty stored data yields null without a parse attempt, so an account that
            // never had user info saved reads as absent.
            if (it.userInfoData?.isNotEmpty() == true) UserInfo.fromJson(user, it.userInfoData) else null
        }
    }

    override suspend fun saveUserInfo(user: SznUser, userInfoData: String) {
        withContext(Dispatchers.IO) {
            val accountInfo = accountDatabase.accountInfoDao().getAccountInfo(user.userId)
            // Save the data only if the account info exist and also data are existing
            if (accountInfo != null && userInfoData.isNotEmpty()) {
                accountInfo.userInfoData = userInfoData
                // The fetched record is changed and written back, so its other fields keep the
                // values just read.
                accountDatabase.accountInfoDao().updateAccount(accountInfo)
            } else {
                // A missing account or empty data is only logged, not thrown, so
                // CacheableUserInfoParser still returns its UserInfo.
                Log.e("DatabaseUserInfoStorage", "Can't save user info: $accountInfo, $userInfoData")
            }
        }
    }
}
