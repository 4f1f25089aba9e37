package cz.obrirel.auth

import cz.obrirel.auth.token.ITokenProvider

/**
 * Get list of authorized scopes for given access token.
 *
 * @param accessToken Access token to check.
 */
internal suspend fun isAccountAuthorizedScopes(instance: SznAccountManager, accessToken: String): String {
    return instance.tokenProvider.listAuthorizedScopes(ITokenProvider.TokenType.Access, accessToken)
}
