package cz.obrirel.auth.profile

import android.app.Application
import android.content.Context
import android.util.Log
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck
import cz.obrirel.auth.dimodule.ApplicationComponents
import cz.obrirel.auth.okhttp.HttpClient
import cz.obrirel.auth.profile.api.CacheableUserInfoParser
import cz.obrirel.auth.profile.api.IUserInfoStorage
import cz.obrirel.auth.profile.api.IUserProfileAPI
import cz.obrirel.auth.profile.api.UserProfileAPIImpl
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UserProfileProvider(
    private val context: Context,
    private val remoteUserProfileApi: IUserProfileAPI,
    private val userInfoStorage: IUserInfoStorage,
    private val httpClient: OkHttpClient,
) {

    companion object {
        const val SCOPE_USER_INFO = "r:ucet"
        const val SCOPE_PROFILE = "rus-login"

        /**
         * 10 * 60 * 1000 = 600000 ms, compared with the file's lastModified.
         */
        const val USER_AVATAR_CACHE_TIME = 10 * 60 * 1000 // 10 minut
        const val USER_AVATAR_CACHE_DIR = "userData"

        fun createInstance(context: Context) =
            createInstance(context, "accountDatabase")

        fun createInstance(context: Context, accountManagerName: String): UserProfileProvider {
            val accountManager = SznAccountManager.getInstance(
                context.applicationContext as Application,
                accountManagerName,
                VersionCompatibilityCheck.currentCheck
            )
            // The same client serves the profile API and the avatar downloads.
            val httpClient = HttpClient.getHttpClient(context, accountManager.instanceId)
            val remoteUserProfileApi = UserProfileAPIImpl(accountManager, httpClient)

            val userInfoDb = ApplicationComponents.provideUserInfoStorage(
                context,
                accountManager.name
            )
            return UserProfileProvider(context, remoteUserProfileApi, userInfoDb, httpClient)
        }
    }

    /**
     * Získání [UserInfo] pro daného uživatele. Metoda stahuje informace ze serveru.
     * @param user Uživatel, pro kterého jsou info načítány
     * @return [UserInfo] s daty o uživateli
     */
    fun getUserInfoBlocking(user: SznUser): UserInfo = runBlocking { getUserInfo(user) }

    /**
     * Získání [UserInfo] pro daného uživatele. Metoda stahuje informace ze serveru.
     * @param user Uživatel, pro kterého jsou info načítány
     * @return [UserInfo] s daty o uživateli
     */
    suspend fun getUserInfo(user: SznUser): UserInfo {
        return remoteUserProfileApi.getUser(
            user,
            CacheableUserInfoParser(user, userInfoStorage)
        )
    }

    /**
     * Načte cached [UserInfo] pro daného uživatele. Metoda nepřipojuje se na server, pokud
     * je požadovaný model nenalezen, je vrácen null
     *
     * @param user Uživatel, pro kterého jsou info načítány
     * @return [UserInfo] s daty o uživateli nebo null, pokud požadovaný model nebyl nalezen
     */
    suspend fun getCachedUserInfo(user: SznUser): UserInfo? = userInfoStorage.getUserInfo(user)

    /**
     * Progresivně získá [UserInfo] pro daného uživatele. Metoda se snaží nejdříve navrátit
     * uložená data [UserInfo] a následně je aktualizovat z dat vrácených ze serveru.
     *
     * @param user Uživatel, pro kterého jsou info načítány
     * @return [UserInfo] s daty o uživateli
     */
    fun obtainUserInfo(user: SznUser): Flow<UserInfo> = flow {
        // Stored info goes out first, so collectors may get two values, stored then fresh.
        getCachedUserInfo(user)?.let {
            Log.d("UserInfoProvider", "Has local user info: $it")
            emit(it)
        }

        // Server failures are only logged, so the flow completes normally after any stored value.
        try {
            emit(getUserInfo(user))
        } catch (t: Throwable) {
            Log.e("UserProfileProvider", "User info error: $t")
        }
    }

    /**
     * Získání URL profilu daného uživatele.
     * @return [String] obsahující URL profilu pro daného uživatele
     */
    fun getUserProfileUrlBlocking(user: SznUser): String = runBlocking { getUserProfileUrl(user) }

    /**
     * Získání URL profilu daného uživatele.
     * @return [String] obsahující URL profilu pro daného uživatele
     */
    @Suppress("Unused")
    suspend fun getUserProfileUrl(user: SznUser): String =
        remoteUserProfileApi.getUserProfileUrl(user)

    /**
     * Vrátí lokálně uložený soubor s avatarem daného uživatele, pokud existuje.
     *
     * @return Lokální soubor s avatarem uživatele nebo null.
     */
    fun getCachedUserAvatarFile(user: SznUser): File? {
        val file = resolveUserAvatarFile(user)
        return if (file.exists() && file.isFile) file else null
    }

    /**
     * Progresivní získání URL avatara daného uživatele. Metoda obvykle vrátí nejdřív lokálně
     * uložený soubor a následně jej po vypršení platnosti ze serveru obnoví.
     *
     * Pokud je soubor lokální soubor starý více než je povoleno je postupně z cloudu stažen,
     * v případě že to nelze lze, je navráceno URL ze serveru, pokud není nedostupné.
     *
     * @param user Uživatel pro kterého je URL požadováno
     *
     * @return Cesta k lokálnímu souboru obsahícímu avatar uživatele.
     */
    fun obtainUserAvatarUrl(user: SznUser): Flow<String> = flow {

        val cachedFile = getCachedUserAvatarFile(user)

        cachedFile?.let {
            Log.d("UserProfileProvider", "Avatar cache exists: $it")
            emit(it.absolutePath)
        }

        val now = System.currentTimeMillis()
        // A missing cache file counts as modified at 0, so the check always fails and a download
        // follows. With a file 5 minutes old, 300000 <= 600000 ms and the flow stops here.
        if (now - (cachedFile?.lastModified() ?: 0L) <= USER_AVATAR_CACHE_TIME) {
            Log.d("UserProfileProvider", "Avatar cache time is valid: $cachedFile")
            return@flow
        }

        Log.d("UserProfileProvider", "Avatar cache is outdated: $cachedFile")
        // obtainUserInfo emits stored info first when it exists, so firstOrNull takes that one and
        // the server request is not awaited. Errors are swallowed, and with no value at all the
        // flow ends without a fresh avatar.
        val userInfo = obtainUserInfo(user)
            .catch { /* chyba načtení info se ignoruje */ }
            .firstOrNull() ?: return@flow

        val userAvatarFile = resolveUserAvatarFile(user)

        if (downloadUserAvatar(userInfo.avatarUrl, userAvatarFile.absolutePath)) {
            Log.d("UserProfileProvider", "Avatar cache download success: $userAvatarFile")
            // When a cache existed, this is the same path emitted above, so collectors can receive
            // it twice.
            emit(userAvatarFile.absolutePath)
        } else {
            // The remote URL is emitted only when no local path went out earlier. Otherwise the
            // stale local file stays the last value.
            if (cachedFile == null) {
                Log.w("UserProfileProvider", "Avatar cache failed, using remote url")
                emit(userInfo.avatarUrl)
            }
        }
    }

    private fun resolveUserAvatarFile(user: SznUser): File {
        val cacheDir = File(context.filesDir, USER_AVATAR_CACHE_DIR)
        // The directory is created on demand so FileOutputStream can open the path.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // One file per userId; each successful download overwrites it.
        return File(cacheDir, "/user_avatar_${user.userId}")
    }

    private suspend fun downloadUserAvatar(userAvatarUrl: String, filePath: String): Boolean =
        withContext(Dispatchers.IO) {
            // The call uses the blocking execute, so it runs on the IO dispatcher.
            return@withContext try {
                httpClient.newCall(
                    Request.Builder().url(userAvatarUrl).get().build()
                ).execute().use { response ->
                    when (response.code) {
                        // Only 200 counts as success; any other code, including other 2xx, leaves
                        // the result false.
                        200 -> {
                            // A null body makes write throw, which the catch below turns into
                            // false.
                            val data = response.body?.bytes()
                            FileOutputStream(filePath).use {
                                it.write(data)
                            }
                            true
                        }

                        else -> {
                            Log.e(
                                "UserProfileProvider",
                                "Avatar download error: ${response.code} - ${response.message}"
                            )
                            false
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.e("UserProfileProvider", "Avatar download error: $t")
                return@withContext false
            }
        }
}
