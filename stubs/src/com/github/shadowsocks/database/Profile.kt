// Stand-in for the VPN engine's server profile (com.github.shadowsocks.database.Profile): the fields
// the project sets, and the copy of feature settings between profiles.
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var name: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var route = "all"

    /**
     * This stub copies only route; the real profile also copies its other feature settings.
     */
    fun copyFeatureSettingsTo(profile: Profile) {
        profile.route = route
    }
}
