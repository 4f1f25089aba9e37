/*
 * Holds one login request's parameters and exchanges a returned authorization code for a token.
 * The Factory builds it from Bundle arguments, and loadTokenForCode checks the code's state before
 * running the token provider off the main thread. The outcome is published through the token and
 * error LiveData. resetLogin clears both values and signals collectors of resetLogin.
 */
package cz.obrirel.auth.app.login.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.obrirel.auth.SznAuthorizationInfo
import cz.obrirel.auth.dimodule.ApplicationComponents
import cz.obrirel.auth.token.ITokenProvider
import cz.obrirel.auth.token.ScopeCoder
import cz.obrirel.auth.token.Token
import cz.obrirel.auth.token.oauth.Code
import cz.obrirel.auth.utils.SznUtils
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel(
    accountName: String, userScopes: String,
    override val authorizationInfo: SznAuthorizationInfo,
    private val tokenProvider: ITokenProvider,
    override val titleId: String,
    override val language: String,
    override val instanceId: String
) : ViewModel(), ILoginViewModel {

    override val accountName: String

    /**
     * Holds the token exchange in progress; each new exchange cancels it first, so an older
     * request cannot overwrite a newer result.
     */
    private var tokenJob: Job? = null
    override val error = MutableLiveData<Throwable?>()
    override val token = MutableLiveData<Token?>()

    /**
     * With no replay and no buffer, an emission while no collector is active is dropped.
     */
    private val _resetLogin = MutableSharedFlow<Unit>()
    override val resetLogin: SharedFlow<Unit> = _resetLogin.asSharedFlow()

    override val clientId: String
        get() = authorizationInfo.clientId

    /**
     * appScopes is the user scopes merged with fixed ones, and scopes adds mobileapps on top of
     * appScopes.
     */
    override val appScopes: String
    override val scopes: String

    // Unpredictable request state, checked against the state returned with the code
    override val state: String = SznUtils.strToMD5(UUID.randomUUID().toString())

    init {
        this.accountName = accountName
        this.appScopes = ScopeCoder.mergeScopes(
            userScopes,
            "r:ucet,rus-login"
        )
        this.scopes = ScopeCoder.mergeScopes(this.appScopes, "mobileapps")
    }

    override fun loadTokenForCode(code: Code) {
        // Old values are cleared before the check, so observers never see a previous token or
        // error alongside this code.
        cancelTokenRequest()
        token.value = null
        error.value = null

        // If the state does not match, only error is set and no request is started.
        if (code.state != state) {
            error.value = Exception("State in code is different from request state")
            return
        }

        tokenJob = viewModelScope.launch {
            try {
                // The blocking provider call runs on IO, and the assignment happens back on
                // viewModelScope's main dispatcher.
                token.value = withContext(Dispatchers.IO) {
                    tokenProvider.obtainToken(
                        code.code,
                        authorizationInfo.clientId,
                        authorizationInfo.sznOauthRedirect
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a superseded request ends quietly instead of
                // being reported as an error.
                throw e
            } catch (e: Exception) {
                token.value = null
                error.value = e
            }
        }
    }

    override fun dispatchError(e: Exception) {
        // setValue must run on the main thread.
        error.setValue(e)
    }

    override fun resetLogin() {
        token.value = null
        error.value = null
        // emit suspends, so it needs a coroutine.
        viewModelScope.launch {
            _resetLogin.emit(Unit)
        }
    }

    private fun cancelTokenRequest() {
        if (tokenJob != null) {
            tokenJob!!.cancel()
            tokenJob = null
        }
    }

    /**
     * Missing arguments or absent keys ("authAccount", "sznScopes", "titleId", "language") become
     * empty strings. The unchecked cast assumes a LoginViewModel was requested.
     */
    class Factory(
        private val context: Context, private val instanceId: String,
        private val arguments: Bundle?,
        private val authorizationInfo: SznAuthorizationInfo
    ) :
        ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LoginViewModel(
                arguments?.getString("authAccount") ?: "",
                arguments?.getString("sznScopes") ?: "",
                authorizationInfo,
                ApplicationComponents.provideTokenProvider(
                    context,
                    instanceId, authorizationInfo
                ),
                arguments?.getString("titleId") ?: "",
                arguments?.getString("language") ?: "",
                instanceId
            ) as T
        }
    }
}
