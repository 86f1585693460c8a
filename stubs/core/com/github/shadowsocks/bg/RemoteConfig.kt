// Stand-in for the provider's remote-config client: fetches the config server's values, a JSON
// object of key -> text, over HTTP. The server is a setting: by default the provider stand-in
// server (stubs/server) on this machine, or the "config.url" system property; tests set their own.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

object RemoteConfig {
    interface Listener {
        fun onFetched(success: Boolean)
    }

    var url: String = System.getProperty("config.url") ?: "http://localhost:8080/config"
    private var values = JSONObject()

    /** Fetches the config on a background thread, then calls [listener] back on the main thread. */
    fun fetch(listener: Listener) {
        val from = url
        thread {
            val success = try {
                values = JSONObject(URL(from).readText())
                true
            } catch (e: Exception) {
                false
            }
            Handler(Looper.getMainLooper()).post { listener.onFetched(success) }
        }
    }

    /** The fetched value of [key], empty when there is none. */
    fun getString(key: String): String = values.optString(key)
}
