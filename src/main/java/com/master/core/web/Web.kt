/*
 * Shows a URL in a WebView under a title header, with a progress bar and an optional native ad.
 * The companion load packs url, title and the ad flag into a Bundle, and the getters read them
 * back from the intent on every access. onCreateOver sets up the WebView and its progress
 * handling, then starts or hides the ad, then loads the page. back stops any ad loader before
 * finishing.
 */
package com.master.core.web

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import com.master.R
import com.master.core.ad.ADManager
import com.master.core.ad.Cache
import com.master.core.page.BaseAty
import com.master.ui.LysTextView
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdView

class Web:BaseAty() {
    companion object{
        /**
         * The Bundle keys must match the ones the getters below read: a missing string comes back
         * as "" and a missing flag as false.
         */
        fun load(activity: BaseAty,url:String,title:String,needAD: Boolean){
            val bundle=Bundle().apply {
                putString("url",url)
                putBoolean("need_ad",needAD)
                putString("title",title)
            }
            activity.startAty(Web::class.java,bundle)
        }
    }
    /**
     * The intent is read on every access, and an absent extra gives "", which loadURL still passes
     * to loadUrl.
     */
    val url:String get() = intent.getStringExtra("url") ?: ""
    val needAD: Boolean
        get() =intent.getBooleanExtra("need_ad",false)
    val pageTitle:String get()= intent.getStringExtra("title")?: ""
    
    /**
     * Kept so back() can stop it, and it stays null when needAD is false, which is why back uses
     * ?. on it.
     */
    var loader: ADManager.NativeADManager?=null
    override fun onCreateOver(savedInstanceState: Bundle?) {
        findViewById<LysTextView>(R.id.web_head).text=pageTitle
        findViewById<WebView>(R.id.web).settings.let {
            it.javaScriptEnabled=true
            it.databaseEnabled=true
            it.domStorageEnabled=true
        }
        findViewById<WebView>(R.id.web).webChromeClient= object :WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden, and any other value shows it at that value, so 40
                // shows the bar at 40.
                if (newProgress==100){
                    findViewById<ProgressBar>(R.id.web_prg).visibility= View.GONE
                }else{
                    findViewById<ProgressBar>(R.id.web_prg).visibility= View.VISIBLE
                    findViewById<ProgressBar>(R.id.web_prg).progress=newProgress
                }
            }
        }
        // The ad container is shown or hidden before the page starts loading.
        if (needAD) loadAD() else hideAD()
        loadURL(url)
    }

    fun hideAD() {
        findViewById<NativeAdView>(R.id.web_ad).visibility=View.GONE
    }

    fun loadAD() {
        // The onSetView callback makes the container visible and fills it, and cannotShow hides
        // it.
        loader=ADManager.NativeADManager(ADManager.AD_TYPE_SPEED,
            onSetView = {
                findViewById<NativeAdView>(R.id.web_ad).visibility=View.VISIBLE
                settleNativeAD(it)

            },
            cannotShow = {
                findViewById<NativeAdView>(R.id.web_ad).visibility=View.GONE
            }
        )
        loader!!.start()

    }
    fun settleNativeAD(cache: Cache<*>){
        // Only NativeAd caches are bound, so any other ad leaves the container visible without
        // ad_tag.
        if (cache.ad !is NativeAd) return
        findViewById<ImageView>(R.id.ad_tag).visibility=View.VISIBLE

        // The unchecked cast rests on the is-check on cache.ad above.
        @Suppress("UNCHECKED_CAST")
        ADManager.settleBigoNativeView(
            cache as Cache<NativeAd>,findViewById(R.id.web_ad)
        )
    }

    fun loadURL(url: String) {
        findViewById<WebView>(R.id.web).loadUrl(url)
    }

    override fun createView(savedInstanceState: Bundle?): Int =R.layout.activity_web
    /**
     * Stops the ad loader if one exists; the View parameter is not used.
     */
    fun back(view: View) {
        loader?.stop()
        finish()
    }
}
