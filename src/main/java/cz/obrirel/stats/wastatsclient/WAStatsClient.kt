/*
 * Turns analytics events into JSON POST bodies for a web-analytics collector. logEvent maps each
 * event kind to an action name, and send wraps it with the site, device type and package name. A
 * single daemon thread posts the bodies in submission order. Lifecycle start and stop events take
 * the same path when enabled. The target URL is read on the sender thread when each request is
 * made.
 */
package cz.obrirel.stats.wastatsclient

import android.app.Application
import android.util.Log
import cz.obrirel.stats.ActionError
import cz.obrirel.stats.ActionEvent
import cz.obrirel.stats.ActionImpress
import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsClient
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The web-analytics collector an event is sent to; the setting `sznstats.wa.url` points it elsewhere. */
sealed class Host(private val defaultUrl: String) {
    /**
     * Read on every access, so a system property set at runtime redirects the requests built after
     * it.
     */
    val url: String get() = System.getProperty("sznstats.wa.url", defaultUrl)

    class Prod : Host("https://stats.example/event")
    class Test : Host("https://stats.test.example/event")
}

data class WAConfig(
    val site: String,
    val host: Host,
    val sendLifecycleEvents: Boolean,
    val useTestingServer: Boolean,
    val debug: Boolean,
)

/** Sends every event as a JSON POST to the collector, one at a time on its own thread; failures are dropped. */
class WAStatsClient(private val app: Application, private val config: WAConfig) : SznStatsClient {

    private val client = OkHttpClient()
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "wa-stats").apply { isDaemon = true } }
    /**
     * useTestingServer overrides the configured host, but the system property still wins over
     * either default URL.
     */
    private val url: String get() = (if (config.useTestingServer) Host.Test() else config.host).url

    override fun onStart() {
        if (config.sendLifecycleEvents) send("lifecycle", JSONObject().put("state", "start"))
    }

    override fun onStop() {
        if (config.sendLifecycleEvents) send("lifecycle", JSONObject().put("state", "stop"))
    }

    override fun logEvent(event: SznBaseEvent, timed: Boolean) {
        // Events of any other kind return before anything is sent. An impress is named after its
        // view, so view "home" gives "impress_home".
        val name = when (event) {
            is ActionImpress -> "impress_" + event.view
            is ActionEvent -> event.action
            is ActionError -> "error"
            else -> return
        }
        send(name, JSONObject(event.params as Map<*, *>))
    }

    /**
     * logEvent ignores the timed flag, and the matching end sends nothing, so a timed start goes
     * out as an ordinary event.
     */
    override fun logEventStart(event: SznBaseEvent) = logEvent(event, true)

    override fun logEventEnd(event: SznBaseEvent) {}

    private fun send(action: String, params: JSONObject) {
        // The body string is built on the caller's thread, before it is queued, so the event's
        // params are read at call time.
        val body = JSONObject()
            .put("site", config.site)
            .put("action", action)
            .put("params", params)
            .put("device", SznStats.deviceInfo.deviceType)
            .put("package", app.packageName)
            .toString()
        sender.execute {
            try {
                // The response is closed unread, so any HTTP status counts as done. Only
                // exceptions such as network failures are caught, and they are logged only in
                // debug.
                client.newCall(Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build())
                    .execute().close()
            } catch (e: Exception) {
                if (config.debug) Log.d("WAStatsClient", "Not sent: $e")
            }
        }
    }
}
