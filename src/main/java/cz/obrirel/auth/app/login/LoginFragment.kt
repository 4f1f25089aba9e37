/*
 * Hosts sign-in in a WebView built in code. onCreateView takes the view model and URL opener from
 * LoginComponents, loads the login URL and sends every navigation through handleUrl. A URL
 * starting with the redirect URI is parsed for its code, which goes to the view model; a parse
 * error goes there too. Login-server pages stay in the WebView and any other URL goes to the
 * opener. Each resetLogin emission reloads the login page, and the back key callback is registered
 * on create and removed on destroy.
 */
package cz.obrirel.auth.app.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cz.obrirel.auth.app.IBackKeyCallback
import cz.obrirel.auth.app.login.di.LoginComponents
import cz.obrirel.auth.app.login.viewmodel.ILoginViewModel
import cz.obrirel.auth.token.oauth.CodeParseException
import cz.obrirel.auth.token.oauth.CodeParser
import cz.obrirel.auth.token.oauth.OAuthUrlBuilder
import kotlinx.coroutines.launch

/**
 * The sign-in server's login page in a WebView. The redirect to the app's redirect URI hands its code to the view
 * model; a page outside the sign-in server opens in the browser; back goes back in the page history first.
 */
class LoginFragment : Fragment() {

    private lateinit var viewModel: ILoginViewModel
    private var webView: WebView? = null
    /**
     * Returns true when it used the key to go back a page; with no WebView or no history it
     * returns false, so the key passes on.
     */
    private val backKeyCallback = IBackKeyCallback {
        webView?.takeIf { it.canGoBack() }?.let { it.goBack(); true } ?: false
    }

    /**
     * Rebuilt on every read, so each load picks up the view model's current state, account and
     * language.
     */
    private val loginUrl: String
        get() = OAuthUrlBuilder(viewModel.authorizationInfo.environment).buildLoginUrl(
            viewModel.scopes, viewModel.clientId, viewModel.state, viewModel.accountName,
            viewModel.authorizationInfo.sznOauthRedirect, viewModel.titleId, viewModel.language
        )

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val components = LoginComponents()
        viewModel = components.provideLoginViewModel(requireContext())
        val urlOpener = components.provideWebUrlOpener(requireContext())
        val urls = OAuthUrlBuilder(viewModel.authorizationInfo.environment)
        val web = WebView(requireContext())
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(view, request.url.toString())

            @Deprecated("for API < 24")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(view, url)

            // True tells the WebView not to load the URL itself; false lets it load.
            private fun handleUrl(view: WebView, url: String): Boolean = when {
                url.startsWith(viewModel.authorizationInfo.sznOauthRedirect) -> {
                    try {
                        viewModel.loadTokenForCode(CodeParser().parseCodeFromUrl(url))
                    } catch (e: CodeParseException) {
                        viewModel.dispatchError(e)
                    }
                    // The redirect page itself is never loaded, whether parsing worked or not.
                    true
                }
                urls.isLoginUrl(url) -> false
                else -> {
                    urlOpener.openUrl(url)
                    true
                }
            }
        }
        webView = web
        components.provideBackKeyHandler(requireContext()).addCallback(backKeyCallback)
        // Runs in the view's lifecycle scope, so collecting stops when this view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.resetLogin.collect { web.loadUrl(loginUrl) }
        }
        web.loadUrl(loginUrl)
        return web
    }

    override fun onDestroyView() {
        LoginComponents().provideBackKeyHandler(requireContext()).removeCallback(backKeyCallback)
        webView = null
        super.onDestroyView()
    }
}
