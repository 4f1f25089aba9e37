package cz.obrirel.auth

import cz.obrirel.auth.exception.SznAccountUnauthorizedException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the user's access token for [scopes] to every request; when the server refuses it (401), the token is
 * invalidated and the request sent once more with a fresh one.
 */
class SznAuthorizationInterceptor(
    private val manager: SznAccountManager,
    private val user: SznUser,
    private val scopes: String,
    private val authMethod: SznAuthMethod,
    private val allowAccountSelect: Boolean,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = proceed(chain)
        if (response.code != 401) {
            return response
        }
        response.close()
        runBlocking { manager.invalidateAccessToken(user) }
        return proceed(chain)
    }

    private fun proceed(chain: Interceptor.Chain): Response {
        val token = try {
            runBlocking { manager.obtainAccessToken(user, scopes) }
        } catch (e: SznAccountUnauthorizedException) {
            return chain.proceed(chain.request())
        }
        val request = chain.request().newBuilder().apply {
            when (authMethod) {
                SznAuthMethod.Bearer -> header("Authorization", "Bearer $token")
                SznAuthMethod.DsCookie -> header("Cookie", "ds=$token")
            }
        }.build()
        return chain.proceed(request)
    }
}
