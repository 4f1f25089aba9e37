/*
 * Implements account storage on Room, passing each call to AccountInfoDao and turning rows into
 * SznUser where the interface asks. Each update reads the row by userId, changes one field and
 * writes the whole row back. Success is reported when exactly one row changed. Scopes are stored
 * encoded and are compared or edited as decoded collections through ScopeCoder.
 */
package cz.obrirel.auth.accountstorage.sqlitestorage

import android.text.TextUtils
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.accountstorage.IAccountStorage
import cz.obrirel.auth.token.ScopeCoder

/**
 * Implementace rozhraní [IAccountStorage] s použitím Room jako DB.
 */
internal class RoomAccountStorage(accountDatabase: AccountDatabase) : IAccountStorage {

    private val accountInfoDao: AccountInfoDao = accountDatabase.accountInfoDao()

    override fun addAccount(accountInfo : AccountInfo) {
        accountInfoDao.addAccount(accountInfo)
    }

    override fun getAccounts(): List<SznUser> {
        val accounts = accountInfoDao.getAccounts()
        // A null list from the DAO becomes an empty list.
        return accounts?.map { SznUser(it.accountName, it.userId) }?.toList() ?: emptyList()
    }
    
    override fun removeAccount(user: SznUser): Boolean {
        // Builds a throwaway row with only the key fields filled; delete matches on userId, so the
        // other values do not matter.
        val acc = AccountInfo(user.userId, user.accountName, "", "", "", java.lang.System.currentTimeMillis(),
            0, 0, 0, "", "")
        return accountInfoDao.deleteAccountInfo(acc) == 1
    }
    
    override fun removeAccount(accountName: String): Boolean {
        // Returns false when no row has this name.
        val acc = accountInfoDao.getAccountInfo(accountName) ?: return false
        return accountInfoDao.deleteAccountInfo(acc) == 1
    }

    override fun peekAccessToken(user: SznUser): String? {
        val acc = accountInfoDao.getAccountInfo(user.userId)
        return acc?.accessToken
    }

    override fun updateAccessToken(user: SznUser, accessToken: String): Boolean {
        val acc = accountInfoDao.getAccountInfo(user.userId)
        // Without a row for the user nothing is written and false is returned.
        acc?.run {
            this.accessToken = accessToken
            return accountInfoDao.updateAccount(this) == 1
        }
        return false
    }
    
    override fun invalidateAccessToken(user: SznUser): Boolean {
        val acc = accountInfoDao.getAccountInfo(user.userId)
        acc?.run {
            // Clears only the access token; refresh and master tokens stay, so the account still
            // counts as authorized.
            this.accessToken = ""
            return accountInfoDao.updateAccount(this) == 1
        }
        return false
    }

    override fun getRefreshToken(user: SznUser): String? {
        val acc = accountInfoDao.getAccountInfo(user.userId)
        return acc?.refreshToken
    }

    override fun updateRefreshToken(user: SznUser, refreshToken: String): Boolean {
        val acc = accountInfoDao.getAccountInfo(user.userId)
        acc?.run {
            this.refreshToken = refreshToken
            return accountInfoDao.updateAccount(this) == 1
        }
        return false
    }

    override fun hasBeenAuthorized(user: SznUser, scopes: String): Boolean {
        val accountInfo = accountInfoDao.getAccountInfo(user.userId)
        // An account with no stored scopes is authorized for nothing, even when the requested
        // scopes are empty.
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.scopes)) {
            return false
        }
        val autorizedScopes = ScopeCoder.decodeScopes(accountInfo.scopes)
        val allScopes = ScopeCoder.decodeScopes(scopes)
        // True only if every requested scope is among the granted ones.
        return autorizedScopes.containsAll(allScopes)
    }

    override fun getScopes(user: SznUser): String? {
        val info = accountInfoDao.getAccountInfo(user.userId)
        return info?.scopes
    }

    override fun getAccountInfo(user: SznUser): AccountInfo? {
        return accountInfoDao.getAccountInfo(user.userId)
    }

    override fun updateAccountInfo(accountInfo: AccountInfo): Boolean {
        return accountInfoDao.updateAccount(accountInfo) == 1
    }

    override fun removeScopes(user: SznUser, scopes: String): String? {
        // A missing account yields an empty string, not null.
        val acc = accountInfoDao.getAccountInfo(user.userId) ?: return ""
        val currentScopes = ScopeCoder.decodeScopes(acc.scopes)
        val deleteScopes = ScopeCoder.decodeScopes(scopes)
        // Requested scopes the account does not have are simply ignored.
        currentScopes.removeAll(deleteScopes)
        val reencoded = ScopeCoder.encodeScopes(currentScopes)
        acc.scopes = reencoded
        // The update's row count is not checked; the new scopes are returned either way.
        accountInfoDao.updateAccount(acc)
        return acc.scopes
    }

    override fun getAccountVersion(user: SznUser): Int {
        val account = accountInfoDao.getAccountInfo(user.userId)
        // -1 marks a missing account.
        return account?.version ?: -1
    }

    override fun getDefaultAccount(): AccountInfo? {
        return accountInfoDao.getDefaultAccountInfo()
    }
}
