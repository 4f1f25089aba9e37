/*
 * Contract for storing a user's raw user info JSON and reading it back as a UserInfo, or null.
 */
package cz.obrirel.auth.profile.api

import cz.obrirel.auth.SznUser
import cz.obrirel.auth.profile.UserInfo

interface IUserInfoStorage {
    suspend fun getUserInfo(user: SznUser): UserInfo?
    suspend fun saveUserInfo(user: SznUser, userInfoData: String)
}
