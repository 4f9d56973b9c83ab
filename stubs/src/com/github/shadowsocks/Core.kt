// Stand-in for the VPN engine's Core (com.github.shadowsocks), a host service that cannot run here.
// It keeps the app, its package info and the current profile, and reports the service states that
// a real start or stop goes through to the callback registered by ShadowsocksConnection.connect.
package com.github.shadowsocks

import android.app.Application
import android.content.pm.PackageInfo
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

object Core {
    lateinit var app: Application
    lateinit var packageInfo: PackageInfo

    /** The profile the service runs, read as currentProfile?.main. */
    class ActiveProfile(val main: Profile)

    var currentProfile: ActiveProfile? = null
        private set

    fun init(app: Application) {
        this.app = app
        packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
    }

    fun switchProfile(id: Long) {
        currentProfile = ProfileManager.getProfile(id)?.let { ActiveProfile(it) }
    }

    /**
     * Reports Connecting and then Connected without starting any service, unlike the real Core.
     */
    fun startService() {
        ShadowsocksConnection.report(BaseService.State.Connecting)
        ShadowsocksConnection.report(BaseService.State.Connected)
    }

    fun stopService() {
        ShadowsocksConnection.report(BaseService.State.Stopping)
        ShadowsocksConnection.report(BaseService.State.Stopped)
    }
}
