package cz.obrirel.sreality.account

import android.app.Activity
import android.app.Application

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import cz.obrirel.auth.IAccountManagerCallbacks
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.app.accountdialog.SznAccountDialog
import cz.obrirel.sreality.SrealityApplication
import cz.obrirel.sreality.net.GCMUtils
import cz.obrirel.stats.SznStats

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AccountController(private val application: Application) {

    private val coroutineScope = MainScope()
    private val sznAccountManager = SznAccountManagerProvider.getInstance(application)

    var sznUser: SznUser? = null
        private set

    private val _isAccountLoaded: MutableLiveData<Boolean> = MutableLiveData<Boolean>(false)
    /**
     * Repeated loads that set true again do not notify observers a second time.
     */
    val isAccountLoaded: LiveData<Boolean> = Transformations.distinctUntilChanged(_isAccountLoaded)

    private val _activeAccount = MutableLiveData<SznUser?>(null)
    val activeAccount = _activeAccount as LiveData<SznUser?>

    init {
        // Removing an account or saving a remote one re-reads the default account.
        sznAccountManager.addAccountManagerCallbacks(object : IAccountManagerCallbacks {
            override fun onAccountRemoved(user: SznUser) {
                loadAccount()
            }

            override fun onRemoteAccountSaved(user: SznUser) {
                loadAccount()
            }
        })
    }

    /**
     * Set new active account and refresh GCM registrations
     */
    fun setActiveAccount(sznUser: SznUser?) {
        SznStats.setRusId(sznUser?.userId)
        this.sznUser = sznUser
        _activeAccount.value = sznUser
        // Requires the application to be a SrealityApplication, or the cast throws.
        GCMUtils.refreshRegistrations(application as SrealityApplication)
    }

    /**
     * Loads the default rus account and makes it active.
     */
    fun loadAccount() {
        // Migration runs before getDefaultAccount so a migrated account is the one read.
        // isAccountLoaded turns true only after the active account is set.
        coroutineScope.launch {
            migrateDefaultAccount()

            val account = sznAccountManager.getDefaultAccount()
            setActiveAccount(account)

            _isAccountLoaded.value = true
        }
    }

    /**
     * Migrates the account name stored in the preferences to the default account of
     * [SznAccountManager].
     *
     * Once the migration of the account is finished, it'll remove the previous key-value pair from
     * the preferences
     */
    private suspend fun migrateDefaultAccount() {
        val preferences = SrealityApplication.getPreferences(application)
        val lastActiveAccountName = preferences.getString("account", null)

        // There is no name to migrate, but the key is still removed.
        if (lastActiveAccountName == null || lastActiveAccountName.isEmpty()) {
            // fast remove of the old account preference
            preferences.edit().remove("account").apply()
            return
        }

        val account = sznAccountManager.findAccountByName(lastActiveAccountName)
        // An unknown name leaves the default unchanged. The key is removed anyway, so migration is
        // tried only once.
        if (account != null) {
            sznAccountManager.setDefaultAccount(account)
        }

        // remove the account storage preference, we don't need it anymore
        preferences.edit().remove("account").apply()
    }

    /**
     * Returns if user is logged in or not.
     */
    fun isLoggedIn(): Boolean {
        return sznUser != null
    }

    fun login(activity: Activity) {
        // Does nothing while a user is already active.
        if (sznUser == null) {
            sznAccountManager.login(activity, "r:sreality")
        }
    }

    fun logout(activity: AppCompatActivity) {
        // The dialog handles logout and account switching through SrealityAccountDialogListener.
        SznAccountDialog(activity, SrealityAccountDialogListener(activity)).showDialog()
    }
}
