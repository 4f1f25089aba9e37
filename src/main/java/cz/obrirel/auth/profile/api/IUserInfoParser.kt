/*
 * Contract for turning a fetched user info body into a UserInfo, allowed to throw JSONException or
 * IOException.
 */
package cz.obrirel.auth.profile.api

import cz.obrirel.auth.SznUser
import cz.obrirel.auth.profile.UserInfo
import java.io.IOException
import org.json.JSONException

interface IUserInfoParser {
    @Throws(JSONException::class, IOException::class)
    suspend fun parseUserInfo(user: SznUser, json: String): UserInfo
}
