// Stand-in for the VPN core's entry point: there is no tunnel here. startService() and stopService()
// walk the states the VPN background service would report, to every connected ShadowsocksConnection.
package com.github.shadowsocks

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.database.ProfileManager

object Core {
    lateinit var app: Context
    internal var state = ServiceState.Idle
    internal val connections = mutableListOf<ShadowsocksConnection>()
    private var txAtStart = 0L
    private var rxAtStart = 0L

    fun init(context: Context) {
        app = context
        state = ServiceState.Idle
        connections.clear()
    }

    fun startService() {
        txAtStart = TrafficStats.getUidTxBytes(Process.myUid())
        rxAtStart = TrafficStats.getUidRxBytes(Process.myUid())
        change(ServiceState.Connecting)
        change(ServiceState.Connected)
    }

    fun stopService() {
        change(ServiceState.Stopping)
        change(ServiceState.Stopped)
    }

    /** Bytes sent and received by the app since the service started. */
    internal fun traffic() = Pair(TrafficStats.getUidTxBytes(Process.myUid()) - txAtStart,
            TrafficStats.getUidRxBytes(Process.myUid()) - rxAtStart)

    private fun change(state: ServiceState) {
        this.state = state
        val profileName = ProfileManager.getProfile(1L)?.name
        connections.toList().forEach { it.stateChanged(state, profileName) }
    }
}
