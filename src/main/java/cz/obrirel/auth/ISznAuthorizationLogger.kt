package cz.obrirel.auth

/** Receives the account manager's states and errors that the app may want to report. */
interface ISznAuthorizationLogger {
    fun logInvalidState(e: Exception)
    fun logError(e: Throwable)
}
