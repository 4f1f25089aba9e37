/*
 * Calls the profile and OAuth servers over OkHttp for a given SznUser. getUser sends an authorized
 * GET to the profile host's user endpoint and passes the body to the supplied parser, which
 * decides whether the result is cached. getUserProfileUrl first obtains a bearer access token,
 * then POSTs to the OAuth goto endpoint and returns "location" from the reply. Both run their
 * blocking network calls on Dispatchers.IO.
 */
package cz.obrirel.auth.profile.api

import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznAuthMethod
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.profile.UserInfo
import cz.obrirel.auth.token.oauth.OAuthUrlBuilder
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class UserProfileAPIImpl constructor(private val sznAccountManager: SznAccountManager, private val httpClient: OkHttpClient): IUserProfileAPI {

    override suspend fun getUser(user: SznUser, userInfoParser: IUserInfoParser): UserInfo {
        val profileHost = sznAccountManager.authorizationInfo.environment.profileHost
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$profileHost$PATH_USER")
                .get()
                .addHeader("Accept", "application/json")
                .build()

            // The request carries no credentials itself; this client is set up for the user with
            // the "r:ucet" scope and the DsCookie method.
            val client = sznAccountManager.authorizeHttpClient(httpClient, user, "r:ucet", SznAuthMethod.DsCookie)
            client.newCall(request).execute().use { response ->
                if (response.code != HttpURLConnection.HTTP_OK) {
                    // Non-200 responses fail before the parser runs, so nothing is stored; code
                    // and reason are joined with no separator, e.g. "401Unauthorized".
                    throw IOException(response.code.toString() + response.message)
                }
                // A missing body becomes an empty string, which CacheableUserInfoParser's
                // JSONObject parse rejects with a JSONException.
                userInfoParser.parseUserInfo(user, response.body?.string().orEmpty())
            }
        }
    }

    // POST goto
    // Returns JSONObject with the profile url in "location"
    override suspend fun getUserProfileUrl(user: SznUser): String = withContext(Dispatchers.IO) {
        val accessToken = sznAccountManager.obtainAccessToken(user, SCOPE_PROFILE)
        val environment = sznAccountManager.authorizationInfo.environment
        val urlBuilder = OAuthUrlBuilder(environment)
        // oauthUri is joined directly with "goto", so it must end with a slash to form a separate
        // path segment.
        val apiGoto = urlBuilder.oauthUri + "goto"
        val request = Request.Builder()
            .url(apiGoto)
            .post("{\"service\":\"ucet\"}".toRequestBody("application/json".toMediaType()))
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val responseCode = response.code
            val responseMessage = response.message
            // With no body, "{}" is used, so a 200 reply without a body fails in getString with a
            // JSONException.
            val responseBody = response.body?.string() ?: "{}"
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject(responseBody).getString("location")
            } else {
                // The message carries the code, the reason and the raw body for diagnosis.
                throw Exception("User pofile url error: $responseCode - $responseMessage: $responseBody")
            }
        }
    }

    companion object {
        private const val PATH_USER = "/api/v1/user"
        private const val SCOPE_PROFILE = "rus-login"
    }
}
