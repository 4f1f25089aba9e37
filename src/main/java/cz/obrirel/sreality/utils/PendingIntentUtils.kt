/*
 * Gives PendingIntent mutability flags that are 0 below the API level that added each one (M for
 * immutable, S for mutable), so callers can OR them in without version checks.
 */
package cz.obrirel.sreality.utils

import android.app.PendingIntent
import android.os.Build

class PendingIntentUtils {

    companion object {

        val FLAG_IMMUTABLE_COMPAT: Int
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else 0

        val FLAG_MUTABLE_COMPAT: Int
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else 0
    }
}
