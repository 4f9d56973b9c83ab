/*
 * Receives the result of one Bigo native ad load for an ad source and type. Both outcomes first
 * remove the source ID from ADManager.inloadCache. On success, the ad is cached with its settings
 * and a request-success event is posted before onLoadSuccess runs.
 */
package com.master.core.ad

import com.master.core.log.L

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.NativeAd

class NativeLoadListener(
    private val item: AdSource,
    private val type: Int,
    private val onLoadFailed: () -> Unit,
    private val onLoadSuccess: () -> Unit,
) : AdLoadListener<NativeAd> {
    override fun onError(p0: AdError) {
        ADManager.inloadCache.remove(item.ID)
        L.e("AD", "[AD] type:$type Native AD load failed!" + item.ID + " bigo")
        onLoadFailed()
    }

    override fun onAdLoaded(p0: NativeAd) {
        ADManager.inloadCache.remove(item.ID)
        L.e("AD", "[AD] type:$type Native AD load succ!" + item.ID)
        ADManager.normalADCache.put(
            item.ID,
            Cache(p0, item.ID, ADPlatform.ADMOB, type, true).apply {
                // Falls back to a new default ADSetting when the source has no moreSettings, so
                // the cached entry always gets settings.
                settings = item.moreSettings ?: ADSetting()
            })
        ADManager.postRequestSuccessEvent(type, item.platform)
        onLoadSuccess()
    }
}
