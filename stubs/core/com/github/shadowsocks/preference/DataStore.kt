// Stand-in for the VPN core's settings: publicStore, kept in SharedPreferences, tells its
// registered listeners each key that is put.
package com.github.shadowsocks.preference

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core

object DataStore {
    val publicStore = PublicStore()

    /** How the service runs: "vpn" (the default) asks for VPN permission first. */
    val serviceMode get() = publicStore.getString("serviceMode", null) ?: "vpn"

    class PublicStore internal constructor() : PreferenceDataStore() {
        private val preferences get() = Core.app.getSharedPreferences("public", Context.MODE_PRIVATE)
        private val listeners = mutableSetOf<ServiceCallbacks>()

        fun registerChangeListener(listener: ServiceCallbacks) = listeners.add(listener)

        fun unregisterChangeListener(listener: ServiceCallbacks) = listeners.remove(listener)

        override fun getString(key: String, defValue: String?) = preferences.getString(key, defValue)

        override fun putString(key: String, value: String?) {
            preferences.edit().putString(key, value).apply()
            listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
        }
    }
}
