/*
 * Defines the login view model's contract: the request parameters, the token and error LiveData
 * that observers watch, and a resetLogin flow, plus calls to exchange a code, report an error or
 * reset.
 */
package cz.obrirel.auth.app.login.viewmodel

import androidx.lifecycle.LiveData
import cz.obrirel.auth.SznAuthorizationInfo
import cz.obrirel.auth.token.Token
import cz.obrirel.auth.token.oauth.Code
import kotlinx.coroutines.flow.Flow

interface ILoginViewModel {
    val accountName: String
    val appScopes: String
    val scopes: String
    val state: String
    val titleId: String
    val language: String
    val instanceId: String
    val error: LiveData<Throwable?>
    val token: LiveData<Token?>
    val authorizationInfo: SznAuthorizationInfo
    val resetLogin: Flow<Unit>

    val clientId: String
    /**
     * Implementations exchange the code asynchronously, so the result arrives through token or
     * error rather than a return value.
     */
    fun loadTokenForCode(code: Code)
    fun dispatchError(e: Exception)
    fun resetLogin()
}
