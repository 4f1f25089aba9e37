/*
 * Implements ITokenProvider over the URLs from OAuthUrlBuilder. Each call form-posts its fields
 * through post, which parses the JSON answer and maps the error statuses. The token calls then
 * turn that JSON into a Token.
 */
package cz.obrirel.auth.token

import cz.obrirel.auth.exception.SznOAuthException
import cz.obrirel.auth.exception.SznOAuthRequestException
import cz.obrirel.auth.exception.SznRequestUnauthorized
import cz.obrirel.auth.token.oauth.OAuthUrlBuilder
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The sign-in server's token endpoints: form POSTs answered with JSON. A refusal (400) throws
 * [SznOAuthRequestException], a refused token (401) [SznRequestUnauthorized]; other failures are IOExceptions.
 */
class RestTokenProvider(
    private val client: OkHttpClient,
    private val urls: OAuthUrlBuilder,
) : ITokenProvider {

    /**
     * Uses a blocking execute, so the suspend functions that call it block whichever thread they
     * run on.
     */
    private fun post(url: String, vararg fields: Pair<String, String>): JSONObject {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        client.newCall(Request.Builder().url(url).post(form).header("Accept", "application/json").build())
            .execute().use { response ->
                val body = response.body?.string().orEmpty()
                // An empty body becomes an empty object, so a status-only error still throws the
                // right exception. A non-JSON body throws JSONException before the status is
                // checked.
                val json = if (body.isNotEmpty()) JSONObject(body) else JSONObject()
                // The reason prefers error_description, then error, then the HTTP status message.
                val reason = json.optString("error_description", json.optString("error", response.message))
                when {
                    response.code == 401 -> throw SznRequestUnauthorized(reason)
                    response.code == 400 -> throw SznOAuthRequestException(reason)
                    !response.isSuccessful -> throw IOException("${response.code} $reason")
                }
                return json
            }
    }

    /**
     * expires_in is in seconds and becomes an absolute time in milliseconds: 3600 read at
     * 1,000,000 ms gives 4,600,000. A missing access_token, expires_in, refresh_token, user_id or
     * account_name throws JSONException; token_type defaults to bearer.
     */
    private fun token(json: JSONObject) = Token(
        accessToken = json.getString("access_token"),
        expirationTime = System.currentTimeMillis() + json.getLong("expires_in") * 1000,
        tokenType = json.optString("token_type", "bearer"),
        refreshToken = json.getString("refresh_token"),
        userId = json.getInt("user_id"),
        accountName = json.getString("account_name"),
    )

    /** The arguments come in the caller's order: the code, the client id and the redirect URI. */
    override suspend fun obtainToken(clientId: String, clientSecret: String, code: String): Token = token(
        post(urls.tokenUrl, "grant_type" to "authorization_code", "code" to clientId,
            "client_id" to clientSecret, "redirect_uri" to code)
    )

    override suspend fun refreshToken(refreshToken: String): Token =
        token(post(urls.tokenUrl, "grant_type" to "refresh_token", "refresh_token" to refreshToken))

    override suspend fun listAuthorizedScopes(tokenType: ITokenProvider.TokenType, token: String): String {
        val json = post(urls.getScopesUrl(tokenType.tokenType), "token" to token)
        // An answer with no scope, or an empty one, throws instead of returning empty text.
        return json.optString("scope").ifEmpty { throw SznOAuthException("No scopes") }
    }

    /**
     * The mode field is the weaken type's enum name in lower case.
     */
    override suspend fun weakenRefreshToken(
        refreshToken: String,
        scope: String,
        weakenType: ITokenProvider.WeakenType
    ): String = post(
        urls.weakenUrl, "refresh_token" to refreshToken, "scope" to scope,
        "mode" to weakenType.name.lowercase()
    ).getString("refresh_token")

    /**
     * False when the answer has no revoked field.
     */
    override suspend fun revokeToken(tokenType: ITokenProvider.TokenType, token: String): Boolean =
        post(urls.revokeUrl, "token_type" to tokenType.tokenType, "token" to token).optBoolean("revoked")
}
