// Stand-in for the VPN core's profile store: each profile kept as JSON in SharedPreferences, by id.
package com.github.shadowsocks.database

import android.content.Context
import com.github.shadowsocks.Core
import org.json.JSONObject

object ProfileManager {
    private val profiles get() = Core.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    /** Creates profile 1 when no profile is stored. */
    fun ensureNotEmpty() {
        if (profiles.all.isEmpty()) updateProfile(Profile().apply { id = 1L })
    }

    fun getProfile(id: Long): Profile? = profiles.getString(id.toString(), null)?.let { Profile.fromJson(JSONObject(it)) }

    fun updateProfile(profile: Profile) = profiles.edit().putString(profile.id.toString(), profile.toJson().toString()).apply()
}
