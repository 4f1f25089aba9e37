package cz.obrirel.auth

import android.database.MatrixCursor
import android.os.Bundle
import cz.obrirel.auth.accountstorage.sqlitestorage.AccountInfo

/** The accounts a content provider hands to other apps, with extras of its own. */
class AccountCursor(columns: Array<String>) : MatrixCursor(columns) {
    private val extras = Bundle()

    override fun getExtras(): Bundle = extras
}

fun AccountInfo.asCursor(cursor: AccountCursor = AccountCursor(SznAccountContentProvider.CURSOR_USER)): AccountCursor {
    cursor.addRow(arrayOf<Any>(accountName, userId, masterToken, lastDefaultTime, userInfoData))
    return cursor
}
