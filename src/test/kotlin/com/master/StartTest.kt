/*
 * Checks that a cold start of OpenAty hands over to MainActivity and caches the API's ad config,
 * and that a return to the foreground starts OpenAty with isHot, which then finishes without
 * opening home.
 */
package com.master

import com.github.shadowsocks.preference.DataStore
import com.google.gson.Gson
import com.master.core.ad.ADConfigs
import com.master.core.page.MainActivity
import com.master.core.page.OpenAty
import com.master.host.runMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun coldStartHandsOverToHomeAndCachesTheApiAdConfig() {
        launch(OpenAty::class.java)

        assertNotNull(awaitStarted(MainActivity::class.java, 20_000))
        val cached = Gson().fromJson(DataStore.adCacheConfig, ADConfigs::class.java)
        // The cached JSON must name the API's first loading ad source; a missing part fails on a
        // !! instead.
        assertEquals("open-interstitial-1", cached.content!!.loading_ads!!.ad_sources!![0].ID)
    }

    @Test
    fun comingBackToTheForegroundShowsTheSplashWhichOnlyFinishes() {
        useApiAdConfig()
        val home = launch(MainActivity::class.java)
        // Pausing and stopping, then restarting the same home activity, is how a return to the
        // foreground is made.
        controller(home).pause().stop()
        controller(home).start().resume()

        val hot = awaitStarted(OpenAty::class.java)!!
        assertTrue(hot.getBooleanExtra("isHot", false))
        val splash = launch(OpenAty::class.java, hot)
        assertTrue(runMainLooper(20_000) { splash.isFinishing })
        assertNull(started(MainActivity::class.java))
    }
}
