package cz.obrirel.auth.app.accountdialog

import android.os.Parcelable
import androidx.annotation.DrawableRes

/** An action of the app offered in the account dialog. */
interface IAccountDialogAction : Parcelable {
    val label: String

    @get:DrawableRes
    val iconRes: Int
}

/** Receives what the user does in the account dialogs, for the app's statistics. */
fun interface ISznAccountDialogStats {
    fun onUiEvent(event: SznDialogUiEvent)
}
