package cz.obrirel.auth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Data reprezentující uživatele uloženého v DB.
 */
@Parcelize
data class SznUser(
    val accountName: String,
    val userId: Int,
    ) : Parcelable
