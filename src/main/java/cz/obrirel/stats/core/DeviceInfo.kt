/*
 * Classifies the device as a TV, phone or tablet, and records its OS version, brand and model, and
 * secure Android ID, all at construction. The init block sets every computed field. deviceType is
 * finer than basicDeviceType only for tablets, which it splits by the physical screen diagonal.
 */
package cz.obrirel.stats.core

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import kotlin.math.sqrt

class DeviceInfo(context: Context) {
    val osVersion = "Android_" + Build.VERSION.RELEASE
    val deviceModel = Build.BRAND + "_" + Build.MODEL
    val basicDeviceType: String
    val deviceType: String
    val deviceId: String

    init {
        val resources: Resources = context.getResources()
        val MEDIUM = Configuration.UI_MODE_TYPE_TELEVISION
        // Only the type bits of uiMode are compared, because uiMode also carries night-mode flags.
        // A television UI mode skips all screen measurement.
        val TVDEVICE = Configuration.UI_MODE_TYPE_MASK and resources.configuration.uiMode == MEDIUM
        if (TVDEVICE) {
            basicDeviceType = DEVICE_TV
            deviceType = DEVICE_TV
        } else {
            val metrics: DisplayMetrics = resources.displayMetrics
            // Converts pixels to density-independent units, e.g. 1080 px at density 2.75 gives
            // about 393 dp, which is a phone.
            val dpWidth: Float = metrics.widthPixels / metrics.density
            val dpHeight: Float = metrics.heightPixels / metrics.density
            // Taking the shorter side makes the result independent of orientation, so a tablet
            // held either way gets the same classification.
            val dp: Float = Math.min(dpWidth, dpHeight)
            val smallestWidth: Float = dp

            // smallest width above 500 dp is a tablet, otherwise a phone
            if (smallestWidth > 500.0f) {
                val xdpi: Float = metrics.xdpi
                val ydpi: Float = metrics.ydpi
                // Physical size uses the per-axis dpi, e.g. 1600 x 2560 px at 320 dpi gives 5 x 8
                // inches and a diagonal of about 9.43, so deviceType becomes tablet_10 while
                // basicDeviceType stays tablet.
                val widthInches: Float = metrics.widthPixels / xdpi
                val heightInches: Float = metrics.heightPixels / ydpi
                val diagonalInches: Double = sqrt(
                    (widthInches * widthInches + heightInches
                            * heightInches).toDouble()
                )
                basicDeviceType = DEVICE_TABLET
                if (diagonalInches >= 9) {
                    deviceType = DEVICE_TABLET_10
                } else {
                    deviceType = DEVICE_TABLET_7
                }
            } else {
                basicDeviceType = DEVICE_PHONE
                deviceType = DEVICE_PHONE
            }
        }

        val deviceId: String? = Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A missing or empty ANDROID_ID falls back to a fixed placeholder, so deviceId is never
        // null or empty.
        this.deviceId = if (deviceId.isNullOrEmpty()) "unknownDeviceId" else deviceId
    }

    /**
     * These values are shared by basicDeviceType and deviceType; tv and phone use the same string
     * in both.
     */
    companion object {
        private const val DEVICE_TV = "tv"
        private const val DEVICE_PHONE = "phone"
        private const val DEVICE_TABLET_7 = "tablet_7"
        private const val DEVICE_TABLET_10 = "tablet_10"
        private const val DEVICE_TABLET = "tablet"
    }
}
