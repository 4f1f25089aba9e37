package cz.obrirel.auth

import android.content.Context

/**
 * What the app registered with the sign-in service: its client id, the redirect of the login page and the account
 * type, read from the app's resources; the environment is the one named there, or the host the
 * `sznauth.host` setting points at.
 */
class SznAuthorizationInfo(
    val clientId: String,
    val sznOauthRedirect: String,
    val accountType: String,
    val showInSettings: Boolean,
    val environment: SznEnvironment,
) {
    companion object {
        @JvmStatic
        fun obtainInfo(context: Context): SznAuthorizationInfo {
            val res = context.resources
            val protocol = res.getString(R.string.sznauth_redirect_protocol)
            return SznAuthorizationInfo(
                clientId = res.getString(R.string.sznauth_client_id),
                sznOauthRedirect = "$protocol://login",
                accountType = res.getString(R.string.sznauth_account_type),
                showInSettings = res.getBoolean(R.bool.sznauth_show_in_settings),
                environment = SznEnvironment.valueOf(res.getString(R.string.sznauth_environment)),
            )
        }
    }
}
