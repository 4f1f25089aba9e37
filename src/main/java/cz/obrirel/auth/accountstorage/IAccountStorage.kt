package cz.obrirel.auth.accountstorage

import cz.obrirel.auth.SznUser
import cz.obrirel.auth.accountstorage.sqlitestorage.AccountInfo

/**
 * Rozhraní pro storage účtů.
 */
interface IAccountStorage {

    /**
     * Přidá nový account do perzistentního úložiště.
     */
    fun addAccount(accountInfo: AccountInfo)

    /**
     * Vrátí aktuální seznam přihlášených účtů.
     */
    fun getAccounts(): List<SznUser>

    /**
     * Odeber účet z perzistentního úložiště podle SznUser.
     */
    fun removeAccount(user: SznUser): Boolean

    /**
     * Odeber acccount z perzistentního úložiště podle jména účtu.
     */
    fun removeAccount(accountName: String): Boolean

    /**
     * Vrátí aktuální access token daného uživatele.
     */
    fun peekAccessToken(user: SznUser): String?

    /**
     * Zapíše nový aktuální access token pro daného uživatele.
     */
    fun updateAccessToken(user: SznUser, accessToken: String): Boolean

    /**
     * Invaliduje aktuální access token pro daného uživatele.
     */
    fun invalidateAccessToken(user: SznUser): Boolean

    /**
     * Vrátí aktuální refresh token pro daného uživatele.
     */
    fun getRefreshToken(user: SznUser): String?

    /**
     * Zapíše nový aktuální refresh token pro daného uživatele.
     */
    fun updateRefreshToken(user: SznUser, refreshToken: String): Boolean

    /**
     * Vrátí informaci, zda uživatelský účet má povolení pro dané scopes.
     */
    fun hasBeenAuthorized(user: SznUser, scopes: String): Boolean

    /**
     * Vrátí povolení daného uživatelského účtu.
     */
    fun getScopes(user: SznUser): String?

    /**
     * Odstraní z povolení uživatelského účtu daná povolení.
     */
    fun removeScopes(user: SznUser, scopes: String): String?

    /**
     * Získá celou entitu účtu [AccountInfo]
     */
    fun getAccountInfo(user: SznUser): AccountInfo?
    
    /**
     * Getter default účtu.
     */
    fun getDefaultAccount(): AccountInfo?

    /**
     * Updatne celou entitu účtu [AccountInfo]
     */
    fun updateAccountInfo(accountInfo: AccountInfo): Boolean

    /**
     * Vrátí verzi account
     */
    fun getAccountVersion(user: SznUser): Int
}
