/*
 * Derives each endpoint URL from the environment's host plus path, builds the login URL with its
 * query parameters, and decides whether a URL belongs to the login host.
 */
package cz.obrirel.auth.token.oauth

import android.net.Uri
import cz.obrirel.auth.SznEnvironment

class OAuthUrlBuilder(private val environment: SznEnvironment) {
    /**
     * Endpoints are appended without a separator, so a path ending in "/oauth/" gives host +
     * "/oauth/token".
     */
    val oauthUri = environment.host  + environment.path

    fun buildLoginUrl(serviceId: String, clientId: String, state: String,
                      username: String?, redirectUrl: String,
                      titleId: String, lang: String): String {

        return oauthUri + "auth?&lang=" + lang + "&response_type=code&relogin=1&scope=" +
                serviceId + "&client_id=" +
                clientId + "&state=" + state + "&redirect_uri=" +
                Uri.encode(redirectUrl) + "&username=" + Uri.encode(username ?: "") +
                "&title=" + titleId
    }

    val tokenUrl: String get() = "${oauthUri}token"

    val weakenUrl: String get() = "${oauthUri}weaken"

    fun getScopesUrl(grantType: String) : String = "${oauthUri}scopes?grant_type=$grantType"
    val grantUrl: String get() = "${oauthUri}grant"

    val revokeUrl: String get() = "${oauthUri}revoke"

    fun getHost(): String = environment.host
    fun isLoginUrl(url: String): Boolean {
        // Only the scheme is normalised, on both sides, so http links match an http or https host;
        // the second check uses the host of the unmodified URL.
        val urlChecked = url.replace("http://", "https://", false)
        val hostChecked = environment.host.replace("http://", "https://", false)
        return (urlChecked.startsWith(hostChecked) && Uri.parse(urlChecked).host == Uri.parse(hostChecked).host) ||
                (Uri.parse(url).host?.let { it == "login.example" || it.endsWith(".login.example") } ?: false)
    }
}
