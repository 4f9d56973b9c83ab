// Stand-in for the ad service's ad objects (sg.bigo.ads.api), which cannot be had here. An ad is
// blank: it carries its slot id and reports its callbacks on the main thread. An interstitial's show
// reports an impression and then the close, as there is no ad screen; a banner's view is a coloured
// strip of the banner size that shows its slot id.
package sg.bigo.ads.api

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sg.bigo.ads.BigoAdSdk

class AdConfig private constructor(val appId: String, val debug: Boolean) {
    class Builder {
        private var appId = ""
        private var debug = false
        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun build() = AdConfig(appId, debug)
    }
}

class AdError(val code: Int, val message: String)

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

interface AdLoadListener<T : Ad> {
    fun onError(adError: AdError)
    fun onAdLoaded(ad: T)
}

interface AdInteractionListener {
    fun onAdError(adError: AdError)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

abstract class Ad(val slotId: String) {
    private var listener: AdInteractionListener? = null

    fun setAdInteractionListener(listener: AdInteractionListener?) {
        this.listener = listener
    }

    internal fun report(event: (AdInteractionListener) -> Unit) {
        mainHandler.post { listener?.let(event) }
    }

    open fun destroy() {
        listener = null
    }

    internal companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}

class InterstitialAd(slotId: String) : Ad(slotId) {
    /**
     * This is always false in this stub; a real interstitial can expire after loading.
     */
    val isExpired = false

    fun show() {
        report { it.onAdOpened() }
        report { it.onAdImpression() }
        report { it.onAdClosed() }
    }
}

class NativeAd(slotId: String) : Ad(slotId) {
    /**
     * The title is the slot id and the other texts are fixed in this stub, not text from a served
     * ad.
     */
    val title = slotId
    val description = ""
    val callToAction = "Open"

    /**
     * The ad counts as seen once its views are registered; each clickable view reports a click.
     */
    fun registerViewForInteraction(
        adView: ViewGroup,
        mediaView: MediaView?,
        adIconView: AdIconView?,
        optionsView: View?,
        clickableViews: List<View>
    ) {
        clickableViews.forEach { view -> view.setOnClickListener { report { it.onAdClicked() } } }
        report { it.onAdImpression() }
    }
}

class BannerAd(slotId: String) : Ad(slotId) {
    private val view by lazy {
        TextView(BigoAdSdk.context).apply {
            text = slotId
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.parseColor("#FFB300"))
            val height = AdSize.BANNER.height * resources.displayMetrics.density
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
            setOnClickListener { report { it.onAdClicked() } }
        }
    }

    /**
     * The banner counts as seen once its view is handed out to be shown; a click on it reports one.
     */
    fun adView(): View {
        report { it.onAdImpression() }
        return view
    }
}
