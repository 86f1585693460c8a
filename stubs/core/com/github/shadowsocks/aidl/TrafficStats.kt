// Stand-in for the VPN core's traffic figures: rates in bytes per second, totals in bytes.
package com.github.shadowsocks.aidl

data class TrafficStats(val txRate: Long, val rxRate: Long, val txTotal: Long, val rxTotal: Long)
