/*
 * Defines Room schema migrations for the AccountInfo table, moving version 1 to 2 and 2 to 3 by
 * adding columns.
 */
package cz.obrirel.auth.accountstorage.sqlitestorage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object AccountDatabaseMigrations {
    /**
     * Each column is added as NOT NULL with a default, so existing rows get 0 or an empty string
     * and the constraint holds.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE AccountInfo ADD COLUMN expirationTime INTEGER DEFAULT 0 NOT NULL"
            )
            database.execSQL(
                "ALTER TABLE AccountInfo ADD COLUMN lastDefaultTime INTEGER DEFAULT 0 NOT NULL"
            )
            database.execSQL(
                "ALTER TABLE AccountInfo ADD COLUMN userInfoData TEXT DEFAULT '' NOT NULL"
            )
        }
    }
    
    /**
     * Adds masterToken, which AccountInfo.isAuthorized accepts in place of a refresh token.
     */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE AccountInfo ADD COLUMN masterToken TEXT DEFAULT '' NOT NULL"
            )
        }
    }
}
