/*
 * Declares the Room queries that RoomAccountStorage uses to read and write AccountInfo rows,
 * looked up by userId or accountName.
 */
package cz.obrirel.auth.accountstorage.sqlitestorage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Dao pro room, které umožnuje provádění dotazů na [AccountInfo].
 */
@Dao
interface AccountInfoDao {

    /**
     * Returns the new row id; with no conflict strategy set, inserting a userId that already
     * exists throws.
     */
    @Insert
    fun addAccount(account: AccountInfo): Long

    /**
     * The account made default last (setDefaultAccount stamps lastDefaultTime).
     */
    @Query("SELECT * FROM AccountInfo ORDER BY lastDefaultTime DESC LIMIT 1")
    fun getDefaultAccountInfo(): AccountInfo?

    @Query("SELECT * FROM AccountInfo")
    fun getAccounts(): List<AccountInfo>?

    @Update
    fun updateAccount(account: AccountInfo): Int

    /**
     * Room matches the row by primary key only and returns how many rows were deleted.
     */
    @Delete
    fun deleteAccountInfo(acc: AccountInfo): Int

    @Query("SELECT * FROM AccountInfo WHERE userId = :userId")
    fun getAccountInfo(userId: Int): AccountInfo?

    @Query("SELECT * FROM AccountInfo WHERE accountName = :accountName")
    fun getAccountInfo(accountName: String): AccountInfo?

}
