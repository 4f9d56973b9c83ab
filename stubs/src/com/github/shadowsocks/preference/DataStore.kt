// Stand-in for the VPN engine's settings store (com.github.shadowsocks.preference.DataStore): the
// values the project reads and writes, kept in the app's SharedPreferences so they last across
// launches.
package com.github.shadowsocks.preference

import android.content.Context
import com.github.shadowsocks.Core

object DataStore {
    private val prefs get() = Core.app.getSharedPreferences("data_store", Context.MODE_PRIVATE)

    /** -1 means smart mode. */
    var lastConnId: Long
        get() = prefs.getLong("lastConnId", -1L)
        set(value) = prefs.edit().putLong("lastConnId", value).apply()

    val serviceMode: String
        get() = prefs.getString("serviceMode", "vpn") ?: "vpn"

    var isShowUserGuide: Boolean
        get() = prefs.getBoolean("isShowUserGuide", false)
        set(value) = prefs.edit().putBoolean("isShowUserGuide", value).apply()

    var adCacheConfig: String
        get() = prefs.getString("adCacheConfig", "") ?: ""
        set(value) = prefs.edit().putString("adCacheConfig", value).apply()
}
