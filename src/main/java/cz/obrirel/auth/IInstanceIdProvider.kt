package cz.obrirel.auth

import android.app.Application
import android.content.Context
import java.util.UUID

/** The id of this installation, sent with the sign-in requests. */
interface IInstanceIdProvider {
    val instanceId: String
}

/** A random id made on the first use and kept in the app's preferences. */
class DefaultInstanceIdProvider(private val context: Application) : IInstanceIdProvider {
    override val instanceId: String
        get() {
            val preferences = context.getSharedPreferences("sznInstanceId", Context.MODE_PRIVATE)
            return preferences.getString("instanceId", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("instanceId", it).apply() }
        }
}
