/*
 * Holds a profile built by fromJson from a JSON object or JSON text, with the user passed in
 * rather than read from the JSON.
 */
package cz.obrirel.auth.profile

import cz.obrirel.auth.SznUser
import org.json.JSONObject

/** The user's profile, as the profile server's /api/v1/user answers it. */
data class UserInfo(
    val user: SznUser,
    val said: String,
    val isEmailSupported: Boolean,
    val firstname: String,
    val lastname: String,
    val accountDisplayName: String,
    val isPremium: Boolean,
    val hasWarning: Boolean,
    val avatarUrl: String,
) {
    companion object {
        /**
         * Missing keys become empty strings or false, except the display name, which falls back to
         * the user's account name.
         */
        fun fromJson(user: SznUser, json: JSONObject): UserInfo = UserInfo(
            user = user,
            said = json.optString("said"),
            isEmailSupported = json.optBoolean("email_supported"),
            firstname = json.optString("firstname"),
            lastname = json.optString("lastname"),
            accountDisplayName = json.optString("account_display_name", user.accountName),
            isPremium = json.optBoolean("premium"),
            hasWarning = json.optBoolean("warning"),
            avatarUrl = json.optString("avatar_url"),
        )

        /**
         * JSONObject's constructor throws JSONException when the text is not a JSON object.
         */
        fun fromJson(user: SznUser, json: String): UserInfo = fromJson(user, JSONObject(json))
    }
}
