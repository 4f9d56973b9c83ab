/*
 * Receives the result of one Bigo banner load for an ad source and type. Both outcomes first
 * remove the source ID from ADManager.inloadCache and then run the matching callback last. On
 * success, the banner is also stored in normalADCache under that ID, and a request-success event
 * is posted.
 */
package com.master.core.ad

import com.master.core.log.L

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.BannerAd

class BannerLoadListener(
    private val item: AdSource,
    private val type: Int,
    private val onLoadFailed: () -> Unit,
    private val onLoadSuccess: () -> Unit,
) : AdLoadListener<BannerAd> {
    override fun onError(p0: AdError) {
        ADManager.inloadCache.remove(item.ID)
        L.e("AD", "[AD] type:$type Banner AD load failed!" + item.ID + " ${p0.message}")
        onLoadFailed()
    }

    override fun onAdLoaded(p0: BannerAd) {
        ADManager.inloadCache.remove(item.ID)
        L.e("AD", "[AD] type:$type Banner AD load succ!" + item.ID)
        // The cache is tagged BIGO, while the posted event uses the source's own platform field.
        ADManager.normalADCache[item.ID] = Cache(p0, item.ID, ADPlatform.BIGO, type, true)
        ADManager.postRequestSuccessEvent(type, item.platform)
        onLoadSuccess()
    }
}
