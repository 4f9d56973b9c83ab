/*
 * Shows the result screen after a connect or disconnect, with a matching logo, text and event
 * names chosen from the isConn extra. initView wires the rate and speed-test buttons and, on first
 * use, a one-time spotlight guide around the speed-test button. initData starts a native ad loader
 * whose success callback makes the ad view visible and fills it, while failure does nothing.
 * finish reports how long the page was open, and onDestroy stops the loader.
 */
package com.master.core.page

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import com.master.R
import com.master.core.ad.ADManager
import com.master.core.ad.Cache
import com.master.core.event.Event
import com.master.core.log.L
import com.master.core.web.Web
import com.master.ui.LysTextView
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.RoundedRectangle
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdView

class RstPage:BaseAty() {
    companion object{
        fun startPage(isConnect:Boolean){
            // The launch uses an application context rather than an Activity, which is why
            // FLAG_ACTIVITY_NEW_TASK is needed.
            Core.app.startActivity(Intent(Core.app,RstPage::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("isConn",isConnect)
            })
        }
    }

    var loader: ADManager.NativeADManager?=null

    fun isConn()=intent.getBooleanExtra("isConn",false)

    override fun onCreateOver(savedInstanceState: Bundle?) {
        super.onCreateOver(savedInstanceState)
        initView()
        initData()
    }

    override fun createView(savedInstanceState: Bundle?) = R.layout.activity_result

    fun initView(){
        // Taken here so that finish can report the time the page was open.
        pageStartTime = System.currentTimeMillis()
        findViewById<ImageView>(R.id.rst_logo).setImageResource(if(isConn()) R.mipmap.rst_connected else R.mipmap.rst_disconnected)
        findViewById<LysTextView>(R.id.rst_title).text=getString(if(isConn()) R.string.rst_connect_title else R.string.rst_disconnect_title)
        findViewById<LysTextView>(R.id.rst_subtitle).text = getString(if(isConn()) R.string.rst_connect_subtitle else R.string.rst_disconnect_subtitle)
        findViewById<ConstraintLayout>(R.id.rst_rate_us).setOnClickListener{
           // First targets the store app by package; if starting it throws, the same link is
           // opened with a plain VIEW intent that any handler can take.
           try {
               val intent= Intent(Intent.ACTION_VIEW).apply {
                   data= Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.master.fast.unblock.super.proxy")
                   setPackage("com.android.vending")
               }
               startActivity(intent)
           }catch (e: java.lang.Exception){
               val intent= Intent(Intent.ACTION_VIEW).apply {
                   data= Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.master.fast.unblock.super.proxy")
               }
               startActivity(intent)
           }
        }
        findViewById<ConstraintLayout>(R.id.rst_speed_test).setOnClickListener {
            Web.load(this, "https://www.highspeedinternet.com/tools/speed-test","Speed Test",true)
            // Tapping the target also closes the guide if it is still showing.
            spotlight?.finish()
        }
        findViewById<ConstraintLayout>(R.id.rst_speed_test).run {
            // Waits until the button is laid out, so height and width are real values when the
            // highlight shape is sized from them.
            doOnPreDraw {
                    if (!DataStore.isShowUserGuide) {
                        spotlight = Spotlight.Builder(this@RstPage).apply {
                            var gap = 20f
                            // The highlight is the button's size plus a 20-pixel gap on each axis,
                            // with corners of radius 15.
                            val target =
                                Target.Builder().setAnchor(this@run).setShape(
                                    RoundedRectangle(
                                        this@run.height.toFloat()+gap,
                                        this@run.width.toFloat()+gap,
                                        15f
                                    )
                                ).setOverlay(
                                    LayoutInflater.from(this@RstPage)
                                        .inflate(2131493038, null, false)
                                ).setOnTargetListener(object : OnTargetListener {
                                    override fun onStarted() {
                                    }

                                    override fun onEnded() {

                                    }
                                }).build()
                            setTargets(target)
                            setBackgroundColor(resources.getColor(R.color.spotlight_bg))
                            setDuration(500L)
                            setAnimation(DecelerateInterpolator(2f))
                            setContainer(findViewById<ConstraintLayout>(R.id.rst_container))
                            setOnSpotlightListener(object : OnSpotlightListener {
                                override fun onStarted() {
                                }

                                override fun onEnded() {
                                }

                            })
                        }.build()
                        spotlight?.start()
                        // The flag is set right after start, so the guide appears at most once
                        // across launches.
                        DataStore.isShowUserGuide=true
                    }

            }
        }
    }

    /**
     * Overriding finish means every way of closing the page posts the event, for example "3500ms"
     * for a page closed 3.5 seconds after initView.
     */
    override fun finish() {
        Event.post(if(isConn()) "con_result_active_time" else "discon_result_active_time",
            "Event_key","${System.currentTimeMillis()-pageStartTime}ms")
        super.finish()
    }

    var pageStartTime = 0L

    var spotlight : Spotlight?=null

    fun initData(){
        // The second callback is empty, so when loading fails the ad view is left as it was.
        loader=ADManager.NativeADManager(ADManager.AD_TYPE_RST,{
            findViewById<NativeAdView>(R.id.rst_ad).visibility= View.VISIBLE
            settleNativeAD(it)
        },{})
        loader?.start()

    }

    fun settleNativeAD(cache: Cache<NativeAd>){
        // Also shows the ad tag and background, and posts a show event that depends on connect or
        // disconnect, before the ad is bound into the view.
        findViewById<LysTextView>(R.id.ad_tag).visibility=View.VISIBLE
        findViewById<NativeAdView>(R.id.rst_ad).background = getDrawable(R.drawable.ad_bg)
        if(isConn()){
            Event.post("ms_connect_result_ads_show_success")
         }
        else{
            Event.post("ms_disconnect_result_ads_show_success")
        }
        L.e("AD", "Rst success")
        ADManager.settleBigoNativeView(cache,findViewById(R.id.rst_ad))
    }

    /**
     * Closes the page through finish, so the active-time event is still posted.
     */
    fun back(v: View){
        finish()
    }

    override fun onDestroy() {
        // Stops the loader before the activity is torn down, so its callback does not fill views
        // on a destroyed page.
        loader?.stop()
        super.onDestroy()
    }
}
