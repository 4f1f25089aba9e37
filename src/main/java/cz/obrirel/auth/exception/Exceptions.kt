package cz.obrirel.auth.exception

import cz.obrirel.auth.SznUser

class SznAccountUnauthorizedException(accountName: String) : Exception("Account $accountName is not authorized")

class SznInvalidStateException(message: String) : Exception(message)

class SznNoAccountException(user: SznUser) : Exception("No account ${user.accountName}")

/** The sign-in server refused a token or a code. */
open class SznOAuthException(message: String) : Exception(message)

/** The sign-in server refused a request as malformed. */
class SznOAuthRequestException(message: String) : SznOAuthException(message)

/** The server answered 401 to a token. */
class SznRequestUnauthorized(message: String) : SznOAuthException(message)

class SznScopesNotAuthorized(accountName: String, scopes: String) :
    Exception("Account $accountName has no scopes $scopes")

class SznTokenStorageException(message: String) : Exception(message)
