// Stand-in for the VPN core's binding to its background service: the service is Core itself, in
// this process, so connecting hands the listener Core's state and every later change of it.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.ServiceState

class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean = false) {

    interface ServiceStatsListener {
        fun stateChanged(state: ServiceState, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        /** Called when the service dies, if the connection listens for death; the stand-in service can't. */
        fun onBinderDied()
    }

    private val service = object : IShadowsocksService {
        override fun getState() = Core.state.ordinal
    }
    private var listener: ServiceStatsListener? = null
    private var lastTx = 0L
    private var lastRx = 0L
    private val report = Runnable {
        val (tx, rx) = Core.traffic()
        if (Core.state == ServiceState.Connected) listener?.trafficUpdated(1L,
                TrafficStats((tx - lastTx) * 1000 / bandwidthTimeout, (rx - lastRx) * 1000 / bandwidthTimeout, tx, rx))
        lastTx = tx
        lastRx = rx
        schedule()
    }

    /** Milliseconds between two traffic reports; 0 stops them. */
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            schedule()
        }

    private fun schedule() {
        handler.removeCallbacks(report)
        if (bandwidthTimeout > 0 && listener != null) handler.postDelayed(report, bandwidthTimeout)
    }

    fun connect(context: Context, callback: ServiceStatsListener) {
        listener = callback
        Core.connections += this
        handler.post { listener?.onServiceConnected(service) }
        schedule()
    }

    fun disconnect(context: Context) {
        Core.connections -= this
        listener = null
        schedule()
    }

    internal fun stateChanged(state: ServiceState, profileName: String?) {
        handler.post { listener?.stateChanged(state, profileName, null) }
    }
}
