/*
 * Exposes one account's display state for an account dialog as StateFlows, each starting with a
 * fallback value. Profile data from the provider is shared through userInfo, from which userName,
 * isPremium and hasWarning are mapped. Each upstream runs in coroutineScope only while collected.
 */
package cz.obrirel.auth.app.accountdialog.viewmodel

import androidx.lifecycle.MutableLiveData
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.profile.UserInfo
import cz.obrirel.auth.profile.UserProfileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AccountViewModel(
    val user: SznUser,
    private val userProfileProvider: UserProfileProvider,
    active: Boolean,
    isAuthorized: Flow<Boolean>,
    val coroutineScope: CoroutineScope
) {

    /**
     * Stays null until the provider emits, and the mapped flows treat null as no profile yet.
     */
    private var userInfo: StateFlow<UserInfo?> = userProfileProvider.obtainUserInfo(user)
        .stateIn(coroutineScope, SharingStarted.WhileSubscribed(), null)

    val isActive = MutableLiveData(active)
    /**
     * Starts as true, so the account reads as authorized until the source says otherwise.
     */
    val isAuthorized: StateFlow<Boolean> = isAuthorized
        .stateIn(coroutineScope, SharingStarted.WhileSubscribed(), true)

    val accountName: String = user.accountName

    val userName = userInfo
        .map {
            return@map resolveUserName(it)
        }
        .stateIn(
            coroutineScope,
            SharingStarted.WhileSubscribed(),
            resolveUserName(null)
        )

    val avatarUrl: StateFlow<String> = userProfileProvider.obtainUserAvatarUrl(user)
        .stateIn(coroutineScope, SharingStarted.WhileSubscribed(), "")

    val isPremium = userInfo.map {
        it?.isPremium ?: false
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(), false)

    val hasWarning = userInfo.map { it?.hasWarning ?: false }
        .stateIn(coroutineScope, SharingStarted.WhileSubscribed(), false)

    /**
     * Picks the fullest name, so firstname "Jan" with an empty lastname gives "Jan", and both
     * empty falls back to accountDisplayName.
     */
    private fun resolveUserName(userInfo: UserInfo?): String =
        when {
            userInfo == null -> user.accountName
            userInfo.firstname.isNotEmpty() && userInfo.lastname.isNotEmpty() ->
                "${userInfo.firstname} ${userInfo.lastname}"
            userInfo.firstname.isNotEmpty() -> userInfo.firstname
            userInfo.lastname.isNotEmpty() -> userInfo.lastname
            else -> userInfo.accountDisplayName
        }

}
