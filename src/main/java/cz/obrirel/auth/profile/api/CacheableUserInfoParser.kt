/*
 * Turns a user info JSON body into a UserInfo when its "status" field is 200, and hands the same
 * raw string to the injected IUserInfoStorage so it can be read back later. Any other status
 * becomes an IOException.
 */
package cz.obrirel.auth.profile.api

import cz.obrirel.auth.SznUser
import cz.obrirel.auth.profile.UserInfo
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the user info json and stores the raw json in [userInfoStorage]
 */
internal class CacheableUserInfoParser(private val user: SznUser, private val userInfoStorage: IUserInfoStorage) :
    IUserInfoParser {

    @Throws(JSONException::class, IOException::class)
    override suspend fun parseUserInfo(user: SznUser, json: String) =
        JSONObject(json).let { jsonObject ->
            if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                UserInfo.fromJson(user, jsonObject).also {
                    // Runs only after fromJson returns, so a body that fails to parse is never
                    // stored.
                    userInfoStorage.saveUserInfo(user, json)
                }
            } else {
                // The message joins status and message with a dash, e.g. "403 - Forbidden".
                throw IOException(
                    jsonObject.optInt("status", -666).toString() +
                            " - " + jsonObject.optString("message",
                        "Whaaat, no message!")
                )
            }
        }
}
