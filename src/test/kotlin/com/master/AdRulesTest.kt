/*
 * Checks ADManager's ad rules. These are the show and click counts kept in the ad events table,
 * the per-type and global caps, handing on across ranked sources, and the filtering of sources
 * from the config. Outcome records which listener callback fired. limited sets a config, starts a
 * connect interstitial and runs the main looper until the request is either limited or ready to
 * show. Each test starts from the empty tables and caches that AppTest resets.
 */
package com.master

import android.view.View
import com.master.core.ad.ADConfigs
import com.master.core.ad.ADInfo
import com.master.core.ad.ADManager
import com.master.core.ad.AdSource
import com.master.core.ad.Cache
import com.master.core.ad.Content
import com.master.core.ad.MasterIntersADListener
import com.master.core.dao.ADEvents
import com.master.core.dao.MainDao
import com.master.core.page.MainActivity
import com.master.host.runMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import sg.bigo.ads.api.InterstitialAd

class AdRulesTest : AppTest() {

    private class Outcome : MasterIntersADListener<Cache<InterstitialAd>> {
        var ready: ADManager.InsertADManager? = null
        var limited = false
        var closed = false
        override fun onADCanShow(ad: Cache<InterstitialAd>, insertADManager: ADManager.InsertADManager) {
            ready = insertADManager
        }
        override fun onADLimit() {
            limited = true
        }
        override fun onAdClose() {
            closed = true
        }
        override fun onADLoadFailed() {}
        override fun onADLoadTimeOut() {}
        override fun onADInterrupt() {}
    }

    /**
     * An interstitial source with the given ID, on flag and rank; the other fields are fixed.
     */
    private fun source(id: String, on: Boolean, rank: Int) = AdSource(id, on, 0, "bigo", rank, "interstitial", null)

    /**
     * Only the connect slot has sources. allShows is the global cap that the last case in
     * typeAndGlobalCapsGiveOnADLimit reaches.
     */
    private fun connectOnly(allShows: Int, connect: ADInfo) =
        ADConfigs(40, allShows, Content(null, connect, null, null, null, null, ADInfo(null, 0, 0)))

    /** Asks for a connect interstitial and waits for the answer. */
    private fun limited(config: ADConfigs): Boolean {
        ADManager.setAdConfigs(config)
        val outcome = Outcome()
        ADManager.InsertADManager(outcome).start(ADManager.AD_TYPE_CONN)
        // Waits for either callback, so a limit is told apart from a loaded ad.
        runMainLooper { outcome.limited || outcome.ready != null }
        return outcome.limited
    }

    @Test
    fun showsAndClicksLandInAdEvents() {
        useApiAdConfig()
        val outcome = Outcome()
        ADManager.InsertADManager(outcome).start(ADManager.AD_TYPE_DIS)
        assertTrue(runMainLooper { outcome.ready != null })
        assertTrue(outcome.ready!!.show())
        assertTrue(runMainLooper { outcome.closed })
        // One completed show stores a show count of 1 under the dis type.
        assertEquals(1, MainDao.adDao.queryByType(ADManager.AD_TYPE_DIS, ADEvents.EVENT_TYPE_SHOW)!!.count)

        val home = launch(MainActivity::class.java)
        assertTrue(runMainLooper { home.findViewById<View>(R.id.home_ad).visibility == View.VISIBLE })
        click(home, R.id.cta_button)
        // Gives the click time to be stored before the home banner count is read.
        runMainLooper(200)
        assertEquals(1, MainDao.adDao.queryByType(ADManager.AD_TYPE_HOME_BANNER, ADEvents.EVENT_TYPE_CLICK)!!.count)
    }

    @Test
    fun typeAndGlobalCapsGiveOnADLimit() {
        val sources = listOf(source("connect-1", true, 1))
        // Two recorded connect shows: a show cap of 3 leaves room but a cap of 2 is already
        // reached, so the third ADInfo number is the show cap.
        MainDao.adDao.saveCount(ADEvents(ADManager.AD_TYPE_CONN, 2, ADEvents.EVENT_TYPE_SHOW))
        assertFalse(limited(connectOnly(10, ADInfo(sources, 5, 3))))
        assertTrue(limited(connectOnly(10, ADInfo(sources, 5, 2))))

        // One recorded click meets a click cap of 1, the second ADInfo number, and limits even
        // though shows are still under 3.
        MainDao.adDao.saveCount(ADEvents(ADManager.AD_TYPE_CONN, 1, ADEvents.EVENT_TYPE_CLICK))
        assertTrue(limited(connectOnly(10, ADInfo(sources, 1, 3))))

        // The type caps of 5 and 3 are not reached, so here the limit comes from the global cap of
        // 2.
        assertTrue(limited(connectOnly(2, ADInfo(sources, 5, 3))))
    }

    @Test
    fun aFailedSourceHandsOnToTheNextRankAndAllFailedIsReported() {
        for (type in listOf(ADManager.AD_TYPE_CONN, ADManager.AD_TYPE_RST)) {
            // The empty-ID source at rank 1 is expected to fail, so loading moves on to rank 2,
            // whose ad is cached under its ID.
            ADManager.ADLoader(type, 0, arrayListOf(source("", true, 1), source("next-$type", true, 2))) {}.startLoad()
            assertTrue(runMainLooper(2_000) { ADManager.normalADCache.containsKey("next-$type") })

            var failed = false
            // With the failing source as the only one, the trailing lambda is the all-failed
            // report.
            ADManager.ADLoader(type, 1, arrayListOf(source("", true, 1))) { failed = true }.startLoad()
            assertTrue(runMainLooper(2_000) { failed })
        }
    }

    @Test
    fun configKeepsOnlyOnSourcesByRank() {
        // The off source is dropped and the rest are ordered by ascending rank, 1 before 3,
        // whatever their order in the list.
        ADManager.setAdConfigs(connectOnly(10, ADInfo(listOf(source("off", false, 0), source("second", true, 3), source("first", true, 1)), 5, 5)))

        assertEquals(listOf("first", "second"), ADManager.getAdConfigs()!!.content!!.connect_ads!!.ad_sources!!.map { it.ID })
    }
}
