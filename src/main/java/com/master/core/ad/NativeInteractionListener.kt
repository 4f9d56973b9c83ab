/*
 * Counts interactions on a cached Bigo native ad. Impressions add to the show count and clicks add
 * to the click count in ADEvents, both keyed by the cache's ad type; the other callbacks do
 * nothing.
 */
package com.master.core.ad

import com.master.core.dao.ADEvents

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.NativeAd

class NativeInteractionListener(private val nativeAd: Cache<NativeAd>) :  AdInteractionListener {

    override fun onAdError(p0: AdError) {

    }

    override fun onAdImpression() {
        ADEvents.addShowCount(nativeAd.adType)
    }

    override fun onAdClicked() {
        ADEvents.addClickCount(nativeAd.adType)
    }

    override fun onAdOpened() {

    }

    override fun onAdClosed() {

    }
}
