/*
 * Forwards the stats library's events to the Flurry analytics agent. onStart turns on Flurry
 * logging, sets the user id to the device type from SznStats.deviceInfo and opens a session, which
 * onStop ends. Impressions, actions and errors are mapped to Flurry event names, with their params
 * turned into string maps. logEventStart opens a timed event and logEventEnd closes it under the
 * same derived name. Events of any other type are dropped without logging.
 */
package cz.obrirel.stats.flurryclient

import android.content.Context
import android.location.Location
import android.text.TextUtils
import com.flurry.android.FlurryAgent
import cz.obrirel.stats.ActionError
import cz.obrirel.stats.ActionEvent
import cz.obrirel.stats.ActionImpress
import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsClient
import cz.obrirel.stats.utils.Data

class FlurryStatsClient(context: Context, apiKey: String) : SznStatsClient {
    private val apiKey: String
    private val context: Context

    init {
        // Holds the application context rather than the caller's, so keeping it for the client's
        // lifetime does not retain an activity.
        this.context = context.applicationContext
        this.apiKey = apiKey
    }

    override fun onStart() {
        try {
            Class.forName("android.os.AsyncTask")
        } catch (ignored: ClassNotFoundException) {
            ignored.printStackTrace()
        }
        FlurryAgent.setLogEnabled(true)
        FlurryAgent.setLogEvents(true)
        // The Flurry user id is the device type string, such as phone or tablet_10, so many
        // devices share it.
        FlurryAgent.setUserId(SznStats.deviceInfo.deviceType)
        FlurryAgent.onStartSession(context, apiKey)
    }

    override fun onStop() {
        FlurryAgent.onEndSession(context)
    }

    override fun logEvent(event: SznBaseEvent, timed: Boolean) {
        logEventIntern(event, false)
    }

    override fun logEventStart(event: SznBaseEvent) {
        logEventIntern(event, true)
    }

    /**
     * Builds the same name that logEventIntern built, so this end call matches the timed event
     * that logEventStart opened.
     */
    override fun logEventEnd(event: SznBaseEvent) {
        if (event is ActionImpress) {
            logEventEnd("impress_" + event.view, event.params)
        } else if (event is ActionEvent) {
            logEventEnd((event as ActionEvent).action, event.params)
        } else if (event is ActionError) {
            // The stack trace is added as a stack_trace param on the event object itself, so it
            // stays in the event's params after this call.
            if (!TextUtils.isEmpty((event as ActionError).stackTrace)) {
                event.addParam("stack_trace", (event as ActionError).stackTrace)
            }
            logEventEnd("error", event.params)
        }
    }

    /**
     * Shared by logEvent and logEventStart; isStart becomes Flurry's timed flag.
     */
    private fun logEventIntern(event: SznBaseEvent, isStart: Boolean) {
        if (event is ActionImpress) {
            logEvent("impress_" + event.view, event.params, isStart)
        } else if (event is ActionEvent) {
            logEvent((event as ActionEvent).action, event.params, isStart)
        } else if (event is ActionError) {
            if (!TextUtils.isEmpty((event as ActionError).stackTrace)) {
                event.addParam("stack_trace", (event as ActionError).stackTrace)
            }
            logEvent("error", event.params, isStart)
        }
    }

    /**
     * Null or empty params use the Flurry overload that takes no parameter map.
     */
    private fun logEvent(eventName: String?, params: Data?, timed: Boolean) {
        if (params != null && !params.isEmpty()) {
            FlurryAgent.logEvent(eventName, convertMap(params), timed)
        } else {
            FlurryAgent.logEvent(eventName, timed)
        }
    }

    private fun logEventEnd(eventName: String?, params: Data) {
        if (!params.isEmpty()) {
            FlurryAgent.endTimedEvent(eventName, convertMap(params))
        } else {
            FlurryAgent.endTimedEvent(eventName)
        }
    }

    /**
     * Flurry params are strings, so each value is flattened with toString, e.g. an Int 3 becomes
     * "3".
     */
    private fun convertMap(map: Map<String, Any>): Map<String, String> {
        val newMap: MutableMap<String, String> = HashMap()
        for ((key, value) in map) {
            newMap[key] = value.toString()
        }
        return newMap
    }

    /**
     * Passes the flag straight to FlurryAgent.
     */
    fun setLocationReportEnabled(enabled: Boolean) {
        FlurryAgent.setReportLocation(enabled)
    }
}
