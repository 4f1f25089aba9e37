package cz.obrirel.stats

import android.app.Application
import cz.obrirel.stats.core.DeviceInfo

/**
 * The app's statistics: every event goes to each client, with the signed-in user's id ("rus_id") when there is
 * one. The clients are started at setup.
 */
object SznStats {
    private val clients = ArrayList<SznStatsClient>()
    private var rusId: Int? = null

    lateinit var deviceInfo: DeviceInfo
        private set

    var config = SznStatsConfig()
        private set

    @JvmStatic
    fun withClients(app: Application, config: SznStatsConfig, vararg clients: SznStatsClient) {
        this.config = config
        deviceInfo = DeviceInfo(app)
        synchronized(this.clients) {
            this.clients.forEach { it.onStop() }
            this.clients.clear()
            this.clients.addAll(clients)
        }
        clients.forEach { it.onStart() }
    }

    @JvmStatic
    fun setRusId(id: Int?) {
        rusId = id
    }

    @JvmStatic
    fun logEvent(event: SznBaseEvent) {
        rusId?.let { event.addParam("rus_id", it) }
        synchronized(clients) { clients.toList() }.forEach { it.logEvent(event, false) }
    }
}

class SznStatsConfig(val debug: Boolean = false)

/** A receiver of the app's statistics. */
interface SznStatsClient {
    fun onStart()
    fun onStop()
    fun logEvent(event: SznBaseEvent, timed: Boolean)
    fun logEventStart(event: SznBaseEvent)
    fun logEventEnd(event: SznBaseEvent)
}

/** An event and its parameters; a null value is left out. */
open class SznBaseEvent {
    val params = cz.obrirel.stats.utils.Data()

    fun addParam(key: String, value: Any?): SznBaseEvent {
        if (value != null) {
            params[key] = value
        }
        return this
    }
}

/** The user did something. */
open class ActionEvent(val action: String) : SznBaseEvent()

/** The user saw a screen. */
class ActionImpress(val view: String) : SznBaseEvent()

/** Something failed. */
class ActionError(val stackTrace: String?) : SznBaseEvent()

/** An action of the app, named by [createEvent]. */
class SznEvent private constructor(action: String) : ActionEvent(action) {
    companion object {
        @JvmStatic
        fun createEvent(name: String) = SznEvent(name)
    }
}
