/*
 * Runs the launch screen: it fills a progress bar while an open-type interstitial ad loads, then
 * either shows the ad or leaves for the main screen. Each onResume calls restartTask, which stops
 * any earlier loader and animations and starts a slow random-length fill plus a new
 * InsertADManager. The loader's callbacks replace the fill with an end animation that reaches the
 * maximum, and the action that animation runs on its end decides what comes next. The needRestart
 * flag is shared state: once the ad is shown or closed, the next resume leaves at once instead of
 * loading again.
 */
package com.master.core.page

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import com.master.R
import com.master.core.App
import com.master.core.VpnServerManager
import com.master.core.ad.ADManager
import com.master.core.ad.Cache
import com.master.core.ad.MasterIntersADListener
import com.master.core.event.Event
import com.master.core.log.L
import sg.bigo.ads.api.InterstitialAd

class OpenAty : BaseAty(),MasterIntersADListener<Cache<InterstitialAd>>{

    companion object{
        /**
         * Puts the hot-start flag in the intent so goToMain can later tell a return to a running
         * app apart from a cold start.
         */
        fun open(context: Activity,isHot:Boolean){
            val intent = Intent(context,OpenAty::class.java)
            intent.putExtra("isHot",isHot)
            context.startActivity(intent)
        }
    }

    private val MAX_PROGRESS=1000

    private fun isHot()= intent.getBooleanExtra("isHot",false)

    override fun onCreateOver(savedInstanceState: Bundle?) {
        super.onCreateOver(savedInstanceState)
        Event.post("ms_loading_start")
        val progress = findViewById<ProgressBar>(R.id.open_progress)
        progress.max=MAX_PROGRESS
        ADManager.loadADConfigFromNet()
        ADManager.initLocalConfig()
    }

    override fun createView(savedInstanceState: Bundle?)= R.layout.activity_open

    /**
     * Each resume starts a fresh load cycle, including a return from a shown ad or from the
     * background.
     */
    override fun onResume() {
        super.onResume()
        restartTask()

    }

    private fun restartTask(){
        // Listeners are removed before end(), because end() would otherwise run onAnimationEnd and
        // fire a stale goToMain or ad show.
        adLoader?.interrupt()
        currentRunningAnim?.removeAllUpdateListeners()
        currentRunningAnim?.removeAllListeners()
        currentRunningAnim?.end()
        initAnim?.removeAllUpdateListeners()
        initAnim?.removeAllListeners()
        initAnim?.end()
        startAnimTime=System.currentTimeMillis()
        L.e("AD","NEED RESTART ${needRestart}")
        // needRestart is cleared by onADCanShow or onAdClose, so a resume after the ad leaves the
        // screen instead of loading a second ad.
        if(!needRestart){
           goToMain()
            return
        }
        // A bar left full by an earlier end animation is reset, so the new fill starts from zero.
        if(findViewById<ProgressBar>(R.id.open_progress).progress== MAX_PROGRESS){
            findViewById<ProgressBar>(R.id.open_progress).progress=0
        }
        // The target is random in 0..900 and lasts 8 seconds, so the bar never fills by itself and
        // leaves room for the end animation to reach 1000.
        initAnim = ValueAnimator.ofInt(0,(0..MAX_PROGRESS-100).random()).apply {
            addUpdateListener {
                 findViewById<ProgressBar>(R.id.open_progress).progress =it.animatedValue as Int
            }
            duration=1000L*8
            start()
        }
        adLoader = ADManager.InsertADManager(this).apply {
            start(ADManager.AD_TYPE_OPEN)
        }
    }

    /**
     * Hot starts only finish and return to the screen underneath, while cold starts open
     * MainActivity first; both preload the connect ad, and a hot start also preloads the
     * disconnect ad when a connection is up.
     */
    private fun goToMain(isCached:Boolean=false){
        Event.post("ms_loading_complete")
        ADManager.preload(ADManager.AD_TYPE_CONN)
        if(isHot()){
            L.e(msg = "HOT")
            if(VpnServerManager.isConnected())
                ADManager.preload(ADManager.AD_TYPE_DIS)
            finish()
        }
        else{
            L.e(msg = "COLD")
            startAty(MainActivity::class.java)
            finish()
        }
    }

    /**
     * Builds the closing animation from the current progress to 1000; it cancels the slow fill
     * when it starts and runs action on its end.
     */
    private fun createEndAnim(action:(Animator)->Unit):ValueAnimator{
        return ValueAnimator.ofInt(findViewById<ProgressBar>(R.id.open_progress).progress,MAX_PROGRESS).apply {
            addUpdateListener {
                findViewById<ProgressBar>(R.id.open_progress).progress =it.animatedValue as Int
            }
            // The duration pads the screen to about 2 seconds from startAnimTime: 600 ms elapsed
            // gives 1400 ms, and 2500 ms elapsed gives time = -500, so the 500 ms floor applies.
            var time= System.currentTimeMillis()-startAnimTime
            val baseTime = 2000
            time = baseTime-time
            L.e("AD","offset time ${time}")
            duration=if(time<=0) 500 else time
            addListener(object :Animator.AnimatorListener{
                override fun onAnimationStart(animator: Animator?) {
                    initAnim?.removeAllUpdateListeners()
                    initAnim?.removeAllListeners()
                    initAnim?.cancel()
                }

                override fun onAnimationEnd(p0: Animator?) {
                    action(p0!!)
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationRepeat(p0: Animator?) {
                }


            })

        }
    }


    internal var initAnim:ValueAnimator?=null
    private var currentRunningAnim:ValueAnimator?=null
    private var adLoader:ADManager.InsertADManager?=null
    private var startAnimTime = 0L

    private var isHot = false

    private var needRestart=true


    /**
     * Back presses are swallowed, so the screen can only be left through goToMain.
     */
    override fun onBackPressed() {
    }

    override fun onAdClose() {
        needRestart=false
        goToMain(true)
    }

    override fun onADLoadTimeOut() {
        // While the app is in the background nothing runs; needRestart stays true, so the next
        // onResume starts the cycle again.
        if(App.INSTANCE==null||App.INSTANCE?.isAppInBack()==true)
            return
        currentRunningAnim=createEndAnim {
            goToMain()
        }
        currentRunningAnim?.start()
    }

    override fun onADLoadFailed() {
        if(App.INSTANCE==null||App.INSTANCE?.isAppInBack()==true)
            return
        currentRunningAnim=createEndAnim {
            goToMain()
        }
        currentRunningAnim?.start()
    }

    override fun onADCanShow(ad: Cache<InterstitialAd>, adManager: ADManager.InsertADManager) {
        // The background check runs when the animation ends, not when this callback arrives; if
        // show() returns false the screen still moves on.
        currentRunningAnim=  createEndAnim {
            if(App.INSTANCE==null||App.INSTANCE?.isAppInBack()==true)
                return@createEndAnim
            needRestart=false
            if(!adManager.show()){
                goToMain()
            }
        }
        currentRunningAnim?.start()
    }

    override fun onADCanShow(ad: Cache<InterstitialAd>) {
        //Ignored
    }

    override fun onADInterrupt() {
        //Ignored
    }

    override fun onADLimit() {
        if(App.INSTANCE==null||App.INSTANCE?.isAppInBack()==true)
            return
        currentRunningAnim=createEndAnim {
            goToMain()
        }
        currentRunningAnim?.start()
    }

}
