/*
 * Receives the result of one Bigo interstitial load, taking the ad type from the given
 * ADManager.ADLoader. Either outcome removes the source ID from ADManager.inloadCache. On success,
 * the ad is cached in normalADCache under that ID and a request-success event is posted. The
 * matching callback always runs last.
 */
package com.master.core.ad

import com.master.core.log.L

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd

class InterstitialLoadListener(
    private val currentLoadAd: AdSource,
    private val loader: ADManager.ADLoader,
    private val onLoadFailed: () -> Unit,
    private val onLoadSuccess: () -> Unit,
) : AdLoadListener<InterstitialAd> {
    override fun onError(p0: AdError) {
        ADManager.inloadCache.remove(currentLoadAd.ID)
        L.e(
            "AD",
            "[AD]  adtype:${loader.type} id:${currentLoadAd.ID} platform->${currentLoadAd.platform} failed ${p0.message}||| ${p0.code}"
        )
        onLoadFailed()
    }

    override fun onAdLoaded(p0: InterstitialAd) {
        ADManager.inloadCache.remove(currentLoadAd.ID)
        // The cache records BIGO as its platform, while the success event below uses the source's
        // own platform field.
        ADManager.normalADCache[currentLoadAd.ID] = Cache(p0, currentLoadAd.ID, ADPlatform.BIGO, loader.type, true)
        ADManager.postRequestSuccessEvent(loader.type, currentLoadAd.platform)
        L.e(
            "AD",
            "[AD]  adtype:${loader.type} id:${currentLoadAd.ID}  platform->${currentLoadAd.platform} success"
        )
        onLoadSuccess()
    }
}
