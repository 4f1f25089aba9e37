/*
 * Sets up one map data controller shared by all map instances and links it to each map context.
 * init must run first: it builds setup data from the device ID, locale, Android version and files
 * directory, creates the controller and registers for asset-build callbacks. When a map context is
 * created, the controller is connected to its map control. It is then initialised at once if
 * native assets are ready, or after an asset build completes. Destroying a context disconnects the
 * controller.
 */
package cz.obrirel.libmapy

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import cz.obrirel.libmapy.assets.INativeAssetManagerCallbacks
import cz.obrirel.libmapy.core.jni.NAppSetup
import cz.obrirel.libmapy.core.jni.mapdatacontroller.BaseMapDataController
import java.util.Locale

/**
 * Initializes shared resources of all map instances
 *
 */
object MapComponentConnector : INativeAssetManagerCallbacks {

    private const val HOST_URL = "https://tiles.example"
    private const val UPDATE_SERVER = "$HOST_URL/updaterpc"

    var appInstanceId: String = ""
    private var mapDataController: BaseMapDataController? = null

    @SuppressLint("HardwareIds")
    fun init(context: Application) {
        var homePath = context.filesDir.absolutePath
        // Adds a trailing separator so the directory path ends in a slash before it is passed as
        // both home paths.
        if (!homePath.endsWith("/")) {
            homePath += "/"
        }
        // Falls back to an empty string when ANDROID_ID is unavailable.
        appInstanceId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        val controlSetup = NAppSetup(
            "Android",
            resolveAndroidVersion(),
            Locale.getDefault().language,
            "mapy",
            "8.2.0",
            Locale.getDefault().language,
            appInstanceId,
            HOST_URL,
            UPDATE_SERVER,
            homePath,
            homePath
        )

        val dpi = getDpi(context)
        mapDataController = BaseMapDataController(controlSetup, dpi, false)
        SznMaps.obtainNativeAssetManager(context).addCallbacks(this)
    }

    fun onMapContextCreated(context: Context, mapContext: MapContext) {
        // Does nothing until init has created the controller.
        mapDataController?.connectMapControl(mapContext.nativeMapController.mapControl)
        checkNativeAssets(context.applicationContext as Application)
    }

    fun onMapContextDestroyed(context: Context, mapContext: MapContext) {
        mapDataController?.connectMapControl(null)
    }

    private fun getDpi(context: Context): Int {
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        // Scales 72 by screen density, so a density of 2.0 gives 144 and 2.625 gives 189.
        return (72 * density).toInt()
    }

    private fun resolveAndroidVersion(): String {
        var version = Build.VERSION.RELEASE
        // A single-character release string is padded to three parts. For example, "9" becomes
        // "9.0.0", while "9.0" is kept.
        if (version.length == 1) {
            version = "$version.0.0"
        }
        return version
    }

    private fun checkNativeAssets(application: Application) {
        val manager = SznMaps.obtainNativeAssetManager(application)
        if (!manager.isAssetsReady()) {
            manager.buildAssets()
        } else {
            // Assets are already built, so the controller is initialised here instead of in
            // onAssetBuildComplete.
            mapDataController?.init()
        }
    }

    override fun onAssetBuildStart() {
        // Not used
    }

    override fun onAssetBuildComplete() {
        mapDataController?.init()
    }

    override fun onAssetBuildError() {
        // Not used
    }
}
