/*
 * Handles interactions on a cached Bigo banner ad. Only clicks have an effect, adding a click to
 * ADEvents under the cache's ad type; the other callbacks are empty.
 */
package com.master.core.ad

import com.master.core.dao.ADEvents

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.BannerAd

class BannerInteractionListener(private val cache: Cache<BannerAd>) : AdInteractionListener {
    override fun onAdError(p0: AdError) {

    }

    override fun onAdImpression() {

    }

    override fun onAdClicked() {
        ADEvents.addClickCount(cache.adType)
    }

    override fun onAdOpened() {

    }

    override fun onAdClosed() {

    }
}
