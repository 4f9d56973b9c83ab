// Stand-in for the VPN engine's profile store (com.github.shadowsocks.database.ProfileManager),
// kept in memory: created profiles get increasing ids.
package com.github.shadowsocks.database

object ProfileManager {
    private val profiles = LinkedHashMap<Long, Profile>()
    private var nextId = 1L

    fun clear() = profiles.clear()

    fun createProfile(profile: Profile): Profile {
        profile.id = nextId++
        profiles[profile.id] = profile
        return profile
    }

    fun getProfile(id: Long): Profile? = profiles[id]
}
