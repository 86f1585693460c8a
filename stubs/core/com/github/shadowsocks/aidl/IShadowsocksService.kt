// Stand-in for the VPN background service's binder interface.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    /** The ordinal of the service's current ServiceState. */
    fun getState(): Int
}
