/*
 * Wraps the private "app" SharedPreferences in string and long getters and setters; each write
 * goes through apply, so it reaches disk asynchronously.
 */
package ai.selrilix.vpn

import android.content.Context
import android.content.SharedPreferences

/** The app's own settings (login name, device UUID, last config fetch, last VPN status). */
class PreferenceStore private constructor(private val preferences: SharedPreferences) {

    /**
     * Falls back to the default also when the stored string itself is null.
     */
    fun getString(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    companion object {
        // Each call builds a new wrapper over the same file, and needs App.instance to be set, so
        // it only works after App.onCreate.
        fun get() = PreferenceStore(App.instance.getSharedPreferences("app", Context.MODE_PRIVATE))
    }
}
