package cz.obrirel.auth.token.oauth

/** The code and state the login page's redirect carries. */
data class Code(val code: String, val state: String)

class CodeParseException(val url: String, message: String) : Exception(message)
