/*
 * Room database holding AccountInfo rows, reached through accountInfoDao; the schema is at version
 * 3.
 */
package cz.obrirel.auth.accountstorage.sqlitestorage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AccountInfo::class], version = 3, exportSchema = false)
abstract class AccountDatabase : RoomDatabase() {
    abstract fun accountInfoDao(): AccountInfoDao
}
