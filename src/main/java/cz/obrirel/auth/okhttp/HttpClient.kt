package cz.obrirel.auth.okhttp

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The HTTP client of the sign-in and profile requests: one for the app, each request tagged with its instance. */
object HttpClient {
    private var client: OkHttpClient? = null

    @Synchronized
    fun getHttpClient(context: Context, instanceId: String): OkHttpClient {
        val base = client ?: OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
            .also { client = it }
        return base.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("X-Instance-Id", instanceId).build())
            }
            .build()
    }
}
