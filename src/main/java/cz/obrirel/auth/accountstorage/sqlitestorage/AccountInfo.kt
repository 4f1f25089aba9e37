package cz.obrirel.auth.accountstorage.sqlitestorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Data reprezentující uživatele uloženého v DB.
 */
@Entity(tableName = "AccountInfo")
data class AccountInfo (
    @PrimaryKey var userId: Int,
    var accountName: String,
    var scopes: String,
    var refreshToken: String,
    var accessToken: String,
    var createTime : Long,
    var version: Int,
    var expirationTime: Long, // ms from 1970, indicates, when is the access token going to expire
    var lastDefaultTime: Long,
    var userInfoData: String,
    var masterToken: String
) {
    
    // kontroluje, zda access token není prázdný a zároveň ještě nevypršel
    fun isAccessTokenValid(): Boolean {
        // expirationTime is in epoch ms; rows migrated from version 1 hold 0, so their token
        // always counts as expired.
        return accessToken.isNotEmpty() && expirationTime > System.currentTimeMillis()
    }

    fun isAuthorized(): Boolean {
        return masterToken.isNotEmpty() || refreshToken.isNotEmpty()
    }

    /**
     * Keeps userId, accountName and scopes, and changes only this object; the row stays as it is
     * until updateAccount.
     */
    fun setUnauthorized() {
        accessToken = ""
        refreshToken = ""
        masterToken = ""
        expirationTime = 0
        userInfoData = ""
    }
}
