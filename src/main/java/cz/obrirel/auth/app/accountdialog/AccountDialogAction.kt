package cz.obrirel.auth.app.accountdialog

import android.os.Parcelable
import androidx.annotation.DrawableRes
import kotlinx.parcelize.Parcelize

/**
 * Class representation of single action item in [SznAccountDialog] list.
 *
 *
 * @property label          - description of action
 * @property iconRes        - icon of action
 */
@Parcelize
data class AccountDialogAction(
    override val label: String,
    @DrawableRes override val iconRes: Int
) : IAccountDialogAction, Parcelable
