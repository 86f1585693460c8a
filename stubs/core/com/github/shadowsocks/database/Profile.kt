// Stand-in for the VPN core's server profile: the fields this app sets and reads.
package com.github.shadowsocks.database

import org.json.JSONObject

class Profile {
    var id = 0L
    var name = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var ipv6 = false
    var udpdns = false
    var username = ""
    var imei = ""
    var network = ""
    var accountCheckUrl = ""
    var expireCheckUrl = ""
    var accountResult = ""

    internal fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("remotePort", remotePort)
            .put("password", password).put("method", method).put("ipv6", ipv6).put("udpdns", udpdns)
            .put("username", username).put("imei", imei).put("network", network)
            .put("accountCheckUrl", accountCheckUrl).put("expireCheckUrl", expireCheckUrl)
            .put("accountResult", accountResult)

    internal companion object {
        fun fromJson(json: JSONObject) = Profile().apply {
            id = json.getLong("id")
            name = json.getString("name")
            remotePort = json.getInt("remotePort")
            password = json.getString("password")
            method = json.getString("method")
            ipv6 = json.getBoolean("ipv6")
            udpdns = json.getBoolean("udpdns")
            username = json.getString("username")
            imei = json.getString("imei")
            network = json.getString("network")
            accountCheckUrl = json.getString("accountCheckUrl")
            expireCheckUrl = json.getString("expireCheckUrl")
            accountResult = json.getString("accountResult")
        }
    }
}
