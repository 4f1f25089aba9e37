package cz.obrirel.auth.token

import java.io.IOException

interface ITokenProvider {
    suspend  fun obtainToken(clientId: String, clientSecret: String, code: String): Token
    suspend  fun refreshToken(refreshToken: String): Token
    suspend  fun listAuthorizedScopes(tokenType: TokenType, token: String): String


    /**
     * Selects how weakenRefreshToken treats the given scope; Remove is used when no type is
     * passed.
     */
    enum class WeakenType {
        Remove,
        Preserve
    }

    /**
     * tokenType holds the wire name sent to the server, e.g. Access is sent as "access_token".
     */
    enum class TokenType(val tokenType: String) {
        Access("access_token"),
        Refresh("refresh_token")
    }

    /**
     * Try to weaken specified scope type from the refresh_token.
     * @param weakenType whether the weaken type is removal or preserving the scope & other scopes.
     *
     * @return The weakened refresh token as a new refresh token.
     */
    suspend  fun weakenRefreshToken(
        refreshToken: String,
        scope: String,
        weakenType: WeakenType = WeakenType.Remove
    ): String

    /**
     * @param tokenType type of the token to revoke.
     * @param token token to revoke.
     *
     * @return true if token has been successfully revoked.
     */
    @Throws(IOException::class)
    suspend fun revokeToken(tokenType: TokenType, token: String): Boolean
}
