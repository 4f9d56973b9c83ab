// Stand-in for the ad service's loaders and requests (sg.bigo.ads.api), which cannot be had here:
// every load delivers a blank ad for the requested slot to its listener on the main thread, and a
// blank slot id gets a load error instead.
package sg.bigo.ads.api

open class AdRequest internal constructor(val slotId: String)

open class AdLoader<A : Ad, R : AdRequest> internal constructor(
    private val listener: AdLoadListener<A>?,
    private val create: (String) -> A
) {
    /**
     * Any non-blank slot id loads on the next main-loop turn and never fails, unlike the SDK,
     * which fetches ads over the network and can report errors such as no fill.
     */
    fun loadAd(request: R) {
        Ad.mainHandler.post {
            if (request.slotId.isBlank()) listener?.onError(AdError(1, "no slot id"))
            else listener?.onAdLoaded(create(request.slotId))
        }
    }
}

class InterstitialAdRequest private constructor(slotId: String) : AdRequest(slotId) {
    class Builder {
        private var slotId = ""
        fun withSlotId(slotId: String) = apply { this.slotId = slotId }
        fun build() = InterstitialAdRequest(slotId)
    }
}

class NativeAdRequest private constructor(slotId: String) : AdRequest(slotId) {
    class Builder {
        private var slotId = ""
        fun withSlotId(slotId: String) = apply { this.slotId = slotId }
        fun build() = NativeAdRequest(slotId)
    }
}

class BannerAdRequest private constructor(slotId: String, val adSizes: List<AdSize>) : AdRequest(slotId) {
    class Builder {
        private var slotId = ""
        private var adSizes = listOf<AdSize>()
        fun withSlotId(slotId: String) = apply { this.slotId = slotId }
        fun withAdSizes(vararg adSizes: AdSize) = apply { this.adSizes = adSizes.toList() }
        fun build() = BannerAdRequest(slotId, adSizes)
    }
}

class InterstitialAdLoader private constructor(listener: AdLoadListener<InterstitialAd>?) :
    AdLoader<InterstitialAd, InterstitialAdRequest>(listener, ::InterstitialAd) {
    class Builder {
        private var listener: AdLoadListener<InterstitialAd>? = null
        fun withAdLoadListener(listener: AdLoadListener<InterstitialAd>) = apply { this.listener = listener }
        fun build() = InterstitialAdLoader(listener)
    }
}

class NativeAdLoader private constructor(listener: AdLoadListener<NativeAd>?) :
    AdLoader<NativeAd, NativeAdRequest>(listener, ::NativeAd) {
    class Builder {
        private var listener: AdLoadListener<NativeAd>? = null
        fun withAdLoadListener(listener: AdLoadListener<NativeAd>) = apply { this.listener = listener }
        fun build() = NativeAdLoader(listener)
    }
}

class BannerAdLoader private constructor(listener: AdLoadListener<BannerAd>?) :
    AdLoader<BannerAd, BannerAdRequest>(listener, ::BannerAd) {
    class Builder {
        private var listener: AdLoadListener<BannerAd>? = null
        fun withAdLoadListener(listener: AdLoadListener<BannerAd>) = apply { this.listener = listener }
        fun build() = BannerAdLoader(listener)
    }
}
