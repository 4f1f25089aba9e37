/*
 * Runs a login screen and returns the resulting account to its caller. onCreate reads the theme,
 * login extras and account-store name from the launching intent, obtains a SznAccountManager for
 * that store, then observes the LoginViewModel's token and error LiveData. An OAuth redirect,
 * arriving at launch or through onNewIntent, is parsed for its code, which the view model
 * exchanges for a token. The token is stored as an account and returned with RESULT_OK; errors
 * show a dialog offering retry, or cancel, which finishes with RESULT_ERROR. accountManager must
 * be assigned before loginViewModel is first read, because the factory uses it.
 */
package cz.obrirel.auth.app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import cz.obrirel.auth.R
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck
import cz.obrirel.auth.app.login.LoginFragment
import cz.obrirel.auth.app.login.viewmodel.LoginViewModel
import cz.obrirel.auth.token.Token
import cz.obrirel.auth.token.oauth.CodeParseException
import cz.obrirel.auth.token.oauth.CodeParser
import kotlinx.coroutines.launch
import java.util.LinkedList

class SznAccountActivity : AppCompatActivity() , IBackKeyHandler {

    companion object {
        const val EXTRA_SZN_SELECT_ACCOUNT = "sznSelectAccount"
        const val EXTRA_ACCOUNT_MANAGER_NAME = "sznAccountManagerName"
        const val EXTRA_THEME_MODE = "themeMode"
        const val EXTRA_TITLE_ID = "titleId"
        const val EXTRA_LANGUAGE = "language"

        const val RESULT_ERROR = 10
        const val RESULT_ERROR_MESSAGE = "errorMessage"

        const val REQUEST_CREATE_ACCOUNT = 0
        const val REQUEST_SELECT_ACCOUNT = 2
    }

    /**
     * The factory runs on first access and reads the lateinit accountManager, so touching
     * loginViewModel before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    internal val loginViewModel: LoginViewModel by viewModels {
        LoginViewModel.Factory(
            applicationContext,
            accountManager.instanceId,
            intent?.extras,
            accountManager.authorizationInfo
        )
    }
    private lateinit var accountManager: SznAccountManager
    private var loginExtras: Bundle? = null

    enum class ThemeMode(val compatMode: Int) {
        System(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
        Light(AppCompatDelegate.MODE_NIGHT_NO),
        Dark(AppCompatDelegate.MODE_NIGHT_YES)
    }

    /**
     * The extra is an enum ordinal, for example 2 gives Dark. With no extra the default is Light's
     * ordinal 1, and a value outside 0 to 2 throws an index exception.
     */
    private fun getThemeMode(): ThemeMode {
        val mode = intent.getIntExtra(EXTRA_THEME_MODE, ThemeMode.Light.ordinal)
        return ThemeMode.values()[mode]
    }

    /**
     * Used when the intent has no EXTRA_ACCOUNT_MANAGER_NAME. It selects which account store
     * getInstance opens.
     */
    private var accountManagerName: String = "accountDatabase"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val mode = getThemeMode()
        // Applied before setContentView, so the layout is inflated with the chosen night mode.
        delegate.localNightMode = mode.compatMode

        val intent = intent
        if (intent != null) {
            loginExtras = intent.getBundleExtra("sznLoginExtras")
            accountManagerName = intent.getStringExtra(EXTRA_ACCOUNT_MANAGER_NAME)?: "accountDatabase"
        }

        val application = application
        accountManager = SznAccountManager.getInstance(application, accountManagerName, VersionCompatibilityCheck.currentCheck)

        // Both observers use this activity as lifecycle owner, so they fire only while it is
        // started and stop when it is destroyed.
        subscribeToLoginToken()
        subscribeToLoginError()
        setContentView(R.layout.activity_account)
        val i = getIntent()
        // Handles a redirect that started this activity directly.
        i?.let { checkIntent(it) }
    }

    private val backKeyCallbacks = LinkedList<IBackKeyCallback>()

    /**
     * Callbacks are asked in the order they were added. The first that returns true consumes the
     * press; if none does, default back handling runs.
     */
    override fun onBackPressed() {
        for (callback in backKeyCallbacks) {
            if (callback.onBackKeyClicked()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun addCallback(callback: IBackKeyCallback) {
        backKeyCallbacks.add(callback)
    }

    override fun removeCallback(callback: IBackKeyCallback) {
        backKeyCallbacks.remove(callback)
    }

    /**
     * addAccount runs in lifecycleScope, so it is cancelled if the activity is destroyed. The
     * result is set before finish(), and any exception becomes a RESULT_ERROR carrying its
     * toString().
     */
    private fun onTokenObtained(token: Token, scopes: String) {

        lifecycleScope.launch {
            try {
                val user = accountManager.addAccount(token, scopes)
                publishAccount(user)
                finish()
            } catch (e: Exception) {
                onTokenError(e.toString())
            }
        }
    }

    private fun onTokenError(message: String) {

        val intent = Intent()

        intent.putExtra(RESULT_ERROR_MESSAGE, message)
        // The caller's login extras are echoed back on both success and error.
        intent.putExtra("sznLoginExtras", loginExtras)

        setResult(RESULT_ERROR, intent)

        finish()
    }

    private fun subscribeToLoginToken() {
        loginViewModel.token.observe(this) { token ->
            if (token != null) {
                this.onTokenObtained(token, loginViewModel.appScopes)
            }
        }
    }

    private fun subscribeToLoginError() {
        loginViewModel.error.observe(this) { error ->
            if (error != null) {
                showError(error)
            }
        }
    }

    private fun showError(error: Throwable) {

        // If no logger is set, nothing is logged.
        SznAccountManager.logger?.logError(java.lang.RuntimeException("Error received: " + error))

        // The dialog always shows a generic message. The error's text only reaches the caller if
        // the user cancels.
        val message = getString(R.string.sznauth_error_internal)

        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.sznauth_retry) { dialog, which ->
                loginViewModel.resetLogin()
            }
            .setNegativeButton(R.string.sznauth_toolbar_cancel) { dialog, which -> this.onTokenError(error.toString()) }
            .show()
    }

    /**
     * Only sets the result. The caller, onTokenObtained, finishes the activity.
     */
    private fun publishAccount(user: SznUser) {

        val intent = Intent()

        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, user.accountName)
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountManager.authorizationInfo.accountType)
        intent.putExtra("sznUser", user)
        intent.putExtra(EXTRA_SZN_SELECT_ACCOUNT, true)
        intent.putExtra("sznLoginExtras", loginExtras)

        setResult(Activity.RESULT_OK, intent)
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            checkIntent(intent)
        }
    }

    // Handles the OAuth redirect carrying the authorization code
    private fun checkIntent(intent: Intent) {

        val data = intent.dataString
        // Intents without data, or whose data does not start with the redirect prefix, are
        // ignored.
        if (data != null && data.startsWith(accountManager.authorizationInfo.sznOauthRedirect)) {

            val fragment = supportFragmentManager.findFragmentById(R.id.mainFragment)
            // If the main fragment is not a LoginFragment, the redirect is dropped without an
            // error.
            if (fragment is LoginFragment)
                try {
                    val codeParser = CodeParser()
                    val code = codeParser.parseCodeFromUrl(data)
                    loginViewModel.loadTokenForCode(code)
                } catch (e: CodeParseException) {
                    showError(e)
                }
        }
    }
}
