// Stand-in for the VPN core's service states; IShadowsocksService.getState() gives their ordinal.
package com.github.shadowsocks.bg

enum class ServiceState(val canStop: Boolean = false) {
    Idle,
    Connecting(true),
    Connected(true),
    Stopping,
    Stopped,
}
