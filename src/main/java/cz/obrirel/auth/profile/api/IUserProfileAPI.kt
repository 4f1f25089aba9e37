/*
 * Contract for fetching a user's profile through a caller-chosen parser and for getting the
 * profile page URL.
 */
package cz.obrirel.auth.profile.api

import cz.obrirel.auth.SznUser
import cz.obrirel.auth.profile.UserInfo

interface IUserProfileAPI {
    suspend fun getUser(user: SznUser, userInfoParser: IUserInfoParser): UserInfo
    suspend fun getUserProfileUrl(user: SznUser, ): String
}
