/*
 * Sets up the shared pieces once at process start: the shadowsocks core, debug logging, and a
 * ManagerLoader holding the HTTP, ad and server managers. It then follows activity starts and
 * stops through lifecycle callbacks. startedCount and hasBeenInBack are shared by those callbacks
 * and isAppInBack. The counter rises on each start and falls on each stop.
 */
package com.master.core

import android.app.Activity
import android.os.Bundle
import com.github.shadowsocks.Core
import com.master.core.ad.ADManager
import com.master.core.page.OpenAty
import com.master.net.OkHttpUtils
import timber.log.Timber

/**
 * The application the manifest names. Runs the start-up work and counts started activities, so
 * isAppInBack is true while none is started; coming back to the foreground shows the splash again.
 */
class App : MyApplication() {

    private var startedCount = 0
    private var hasBeenInBack = false

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        Core.init(this)
        Timber.plant(Timber.DebugTree())
        ManagerLoader().add(OkHttpUtils).add(ADManager).add(VpnServerManager).load()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment compares the count from before this start. So only the first
                // activity started while the count is zero reopens OpenAty, and only after the app
                // has once been in back. A start of OpenAty itself is skipped, so the splash does
                // not reopen itself.
                if (startedCount++ == 0 && hasBeenInBack && activity !is OpenAty) {
                    OpenAty.open(activity, true)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // hasBeenInBack is only ever set to true, so every later return from zero started
                // activities reopens the splash.
                if (--startedCount == 0) hasBeenInBack = true
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun isAppInBack() = startedCount == 0

    companion object {
        var INSTANCE: App? = null
    }
}
