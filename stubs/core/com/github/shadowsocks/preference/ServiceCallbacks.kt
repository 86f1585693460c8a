// Stand-in for the VPN core's listener of its public settings.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface ServiceCallbacks {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
