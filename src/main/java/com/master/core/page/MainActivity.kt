/*
 * MainActivity is the home screen of a VPN client. It shows the chosen server, starts or stops a
 * connection when the logo is tapped, and mirrors connection state with text, icons and animators.
 * Setup registers LiveDataEventBus observers on channels 0 to 3 and on
 * VpnServerManager.vpnConnState, then builds the views and restores the last server. A tap runs
 * performConn and then permissionCheck; when consent is needed, ConnCallBack posts event 3
 * afterwards, and that re-enters performConn. State changes flow through dispatchStateChange to
 * the update methods, which start and end the three animators.
 */
package com.master.core.page

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.github.shadowsocks.preference.DataStore
import com.master.R
import com.master.core.CoreModel
import com.master.core.UpdateDialog
import com.master.core.VpnServerManager
import com.master.core.ad.ADManager
import com.master.core.ad.Cache
import com.master.core.bean.UpdateInfo
import com.master.core.bean.UsrConn
import com.master.core.bean.VpnConnState
import com.master.core.dao.MainDao
import com.master.core.event.ServerInfo
import com.master.core.web.Web
import com.master.ui.LysTextView
import com.master.ui.NormalDialog
import com.master.utils.LiveDataEventBus
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdView
import timber.log.Timber

class MainActivity : BaseAty() {

    /**
     * Spins connection_progress while disconnecting; each updateDisconnectingUI assigns a new
     * animator, and only updateNormalUI ends it.
     */
    private var closeAnim: ValueAnimator? = null
    /**
     * Spins connection_progress while connecting; updateConnectingUI ends the previous instance
     * before replacing it, and updateConnectedUI or updateNormalUI ends the current one.
     */
    private var openAnim: ValueAnimator? = null
    /**
     * One cycle over the values 0 to 4 lasts 1500 ms and repeats until updateConnectedUI or
     * updateNormalUI ends it.
     */
    private val loadingAnim by lazy {
        ValueAnimator.ofInt(0, 4).apply {
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            duration = 1500L
        }
    }
    /**
     * Recreated on every onStart and stopped in onStop, so the home ad only loads while the screen
     * is visible.
     */
    private var curHomeADLoader: ADManager.NativeADManager? = null
    /**
     * The server to connect to; isSmart true means automatic selection, with connItem left unset.
     */
    private var currentConn: ServerInfo? = null

    override fun createView(savedInstanceState: Bundle?): Int {
        return R.layout.activity_main
    }

    override fun onCreateOver(savedInstanceState: Bundle?) {
        // initView must run last because updateServerBar reads currentConn, which initLastConn
        // sets inside initView.
        super.onCreateOver(savedInstanceState)
        VpnServerManager.initServer(this)
        initObserver()
        initView()
    }

    override fun onStop() {
        super.onStop()
        curHomeADLoader?.stop()
    }

    override fun onStart() {
        super.onStart()
        // On success the hidden home_ad view is shown and filled; on failure nothing changes.
        curHomeADLoader = ADManager.NativeADManager(
            ADManager.AD_TYPE_HOME_BANNER,
            {
                findViewById<NativeAdView>(R.id.home_ad).visibility = View.VISIBLE
                settleNativeAD(it)
            }, {
            //no ad
            }
        ).also {
            it.retryCount = 0
        }
        curHomeADLoader?.start()
    }

    /**
     * The text listener is attached before start(), so the dots animate from the first frame.
     */
    private fun updateConnectingUI() {
        addChangeTextListener(loadingAnim, getString(R.string.connting))
        loadingAnim.start()
        // Update listeners are removed before end(), so the old animator's final value cannot set
        // the ring's rotation.
        openAnim?.removeAllUpdateListeners()
        openAnim?.end()
        findViewById<ImageView>(R.id.connection_icon).setImageResource(R.drawable.icon_connected_btn)
        openAnim = ValueAnimator.ofFloat(0.0f, 360.0f)
        // Only onAnimationStart acts, showing the ring that updateUIToNormal hides again.
        openAnim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                findViewById<ImageView>(R.id.connection_progress).visibility = View.VISIBLE

            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        openAnim?.addUpdateListener { valueAnimator: ValueAnimator ->
            val image = findViewById<ImageView>(R.id.connection_progress)
            // The value is a Float because the animator was built with ofFloat; at 1000 ms per
            // cycle that gives one full turn per second.
            image?.rotation = valueAnimator.animatedValue as Float
        }
        openAnim?.repeatCount = ValueAnimator.INFINITE
        openAnim?.interpolator = LinearInterpolator()
        openAnim?.duration = 1000L
        openAnim?.start()
        findViewById<ImageView>(R.id.main_logo)?.setImageResource(R.drawable.icon_origin_ok)
        findViewById<LysTextView>(R.id.main_state_tv)
            .setTextColor(resources.getColor(R.color.main_state_tv_bad))
    }


    private fun updateDisconnectingUI() {
        // Unlike the connecting path, the state text and icons are left as they are; the ring
        // spins until updateNormalUI ends this animator.
        closeAnim = ValueAnimator.ofFloat(0.0f, 360.0f)
        closeAnim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                findViewById<ImageView>(R.id.connection_progress).visibility = View.VISIBLE

            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        closeAnim?.addUpdateListener { valueAnimator: ValueAnimator ->
            val image = findViewById<ImageView>(R.id.connection_progress)
            image?.rotation = valueAnimator.animatedValue as Float
        }
        closeAnim?.repeatCount = ValueAnimator.INFINITE
        closeAnim?.interpolator = LinearInterpolator()
        closeAnim?.duration = 1000L
        closeAnim?.start()
    }

    /**
     * Appends an animated "..." suffix to the tips text.
     */
    private fun addChangeTextListener(animation: ValueAnimator, tips: String) {
        // Each call adds one more listener; updateConnectedUI and updateNormalUI remove them all.
        // The animated int sets how many dots follow the tips text, so a value of 2 gives tips +
        // "..".
        animation.addUpdateListener {
            runCatching {
                runOnUiThread {
                    findViewById<LysTextView>(R.id.main_state_tv).text =
                        tips + "...".substring(0, it.animatedValue as Int)
                }
            }
        }
    }

    /**
     * Shows the ad tag and background, then hands the binding of the ad to ADManager.
     */
    private fun settleNativeAD(nativeAd: Cache<NativeAd>) {
        findViewById<ImageView>(R.id.ad_tag).visibility = View.VISIBLE
        findViewById<NativeAdView?>(R.id.home_ad)?.setBackgroundColor(Color.parseColor("#262D35"))
        ADManager.settleBigoNativeView(nativeAd, findViewById<NativeAdView>(R.id.home_ad))

    }

    private fun checkCanClick(): Boolean {
        // Returns false during either transition; the logo, server bar, speed test and menu all
        // check it first.
        return !(VpnServerManager.isConnecting() || VpnServerManager.isDisconnecting())
    }

    private fun initView() {
        findViewById<ImageView>(R.id.main_logo).setOnClickListener {
            if (checkCanClick()) {
                performConn()
            }
        }
        findViewById<ConstraintLayout>(R.id.main_sev).setOnClickListener {
            if (checkCanClick()) {
                startAty(SevListAty::class.java)
            }

        }
        findViewById<ImageView>(R.id.main_speed).setOnClickListener {
            if (checkCanClick()) {
                // Opens the speed test page through Web.load with the title "Speed Test".
                Web.load(
                    this,
                    "https://www.highspeedinternet.com/tools/speed-test",
                    "Speed Test",
                    true
                )
            }
        }
        // initLastConn always assigns currentConn, which the !! on the next line depends on.
        initLastConn()
        updateServerBar(currentConn!!.isSmart)
    }

    private fun initLastConn() {
        // A stored -1 means smart mode; any other id is looked up as the saved server. If that
        // lookup yields no item, updateServerBar leaves the bar alone and performConn does
        // nothing.
        val lastId = DataStore.lastConnId
        if (lastId != -1L) {
            currentConn = ServerInfo().also {
                it.isSmart = false
                it.connItem = MainDao.serListItemDao.queryById(lastId)
            }
        } else {
            currentConn = ServerInfo().also {
                it.isSmart = true
            }
        }
    }

    private fun performConn() {
        //正在连接/断开
        if (VpnServerManager.isConnecting() || VpnServerManager.isDisconnecting() || isAnimRunning) {
            return
        }
        //当前已连接 --> 准备断开
        if (VpnServerManager.isConnected()) {
            // The AD_TYPE_RST ad is preloaded before both a disconnect and a connect.
            ADManager.preload(ADManager.AD_TYPE_RST)
            VpnServerManager.cancelConnection(true) { }
        } else {
            //当前未连接 --> 准备连接

            if (!permissionCheck()) {
                return
            }

            // The local copy shadows the field, giving a non-null snapshot for the rest of the
            // branch.
            val currentConn = this.currentConn ?: return
            ADManager.preload(ADManager.AD_TYPE_RST)
            if (currentConn.isSmart) {
                VpnServerManager.smartConn()
            } else {
                val con = currentConn.connItem
                if (con != null) {
                    // A manual server is requested by its iId as a string.
                    VpnServerManager.postConn(con.iId.toString())
                }
            }
        }


    }

    private fun initObserver() {
        LiveDataEventBus.register<ServerInfo>(
            this, Observer {
                // Channel 0 carries a server choice from elsewhere in the app.
                currentConn = it
                // Stores the choice for the next initLastConn. Smart mode stores -1, a manual
                // server with iId 7 stores 7, and a manual entry without connItem also stores -1.
                DataStore.lastConnId = if (it.isSmart) -1L else it.connItem?.iId ?: -1L
                updateServerBar(it.isSmart)

                //immediate connecting
                performConn()
            }, 0
        )

        LiveDataEventBus.register<UpdateInfo>(
            this, Observer {
                // Channel 1 shows the update dialog; a missing version or log becomes an empty
                // string.
                UpdateDialog(this, true).also { dia ->
                    dia.settleView(getString(R.string.new_vision) + " " + (it.version ?: ""), it.log_en ?: "")
                    dia.show()
                }
            }, 1
        )

        LiveDataEventBus.register<Any>(
            this, Observer {
                // Channel 2 shows the uninstall tip, and its OK button ends the whole process.
                NormalDialog(this).also { dl ->
                    dl.settleContent(
                        subtitle = getString(R.string.uninstall_no_del_tip),
                        btnContent = getString(R.string.ok),
                        onClick = {
                            android.os.Process.killProcess(android.os.Process.myPid())
                            dl.dismiss()
                        })
                    dl.show()
                }
            }, 2
        )

        LiveDataEventBus.register<Any>(
            this, Observer {
                // Channel 3 is posted by ConnCallBack when no consent is needed or consent was
                // granted, so the pending connect resumes here.
                performConn()
            }, 3
        )

        //连接状态
        VpnServerManager.vpnConnState.observe(this) {
            // Every state emitted for the lifetime of this activity is routed to the matching UI
            // update.
            dispatchStateChange(it.connState, it.connInfo)
        }
    }

    private fun updateServerBar(smart: Boolean) {
        if (smart) {
            findViewById<ImageView>(R.id.main_sev_icon).setImageResource(R.drawable.icon_fast)
            findViewById<LysTextView>(R.id.main_sev_tv).text = getString(R.string.select_best)
            findViewById<LysTextView>(R.id.main_ping_tv).text = ""
        } else {
            // In manual mode, a missing server or item leaves the bar showing its previous
            // content.
            val con = currentConn ?: return
            val dt = con.connItem ?: return
            findViewById<ImageView>(R.id.main_sev_icon).setImageResource(
                getCityResIdByName(
                    dt.iconName
                )
            )
            findViewById<LysTextView>(R.id.main_sev_tv).text = dt.iName
            findViewById<LysTextView>(R.id.main_ping_tv).text =
                CoreModel.cachedPing?.get(dt.ipList?.getOrElse(0) { "" } ?: "") ?: ""
        }
    }

    // 0: idle, 1: connected, 2: connecting, 3: disconnecting
    private fun dispatchStateChange(connState: Int, connInfo: UsrConn?) {
        // A state not listed here leaves the UI unchanged.
        when (connState) {
            VpnConnState.CONNECTED -> updateConnectedUI()
            VpnConnState.CONNECTING -> updateConnectingUI()
            VpnConnState.NORMAL -> updateNormalUI()
            VpnConnState.DISCONNECTING -> updateDisconnectingUI()
        }

    }

    /**
     * performConn refuses to act while this is true; updateConnectedUI resets it to false.
     */
    private var isAnimRunning = false
    private fun updateConnectedUI() {
        // Listeners are removed before end(), so the final animated value cannot overwrite the
        // success text set below.
        loadingAnim.removeAllUpdateListeners()
        loadingAnim.end()
        openAnim?.removeAllUpdateListeners()
        openAnim?.end()

        findViewById<LysTextView>(R.id.main_state_tv).text = getString(R.string.connect_success)
        findViewById<LysTextView>(R.id.main_state_tv)
            .setTextColor(resources.getColor(R.color.main_state_tv_good))

        findViewById<ImageView>(R.id.main_logo)?.setImageResource(R.drawable.icon_good)
        findViewById<ImageView>(R.id.connection_icon)?.setImageResource(R.drawable.icon_connected)
        isAnimRunning = false
    }

    private fun updateNormalUI() {
        // Same order as in updateConnectedUI: listeners go first so end() cannot repaint the view
        // after it has been reset. Both animators are cleared because either one may still be
        // running.
        loadingAnim.removeAllUpdateListeners()
        loadingAnim.end()
        openAnim?.removeAllUpdateListeners()
        openAnim?.removeAllListeners()
        openAnim?.end()
        closeAnim?.removeAllUpdateListeners()
        closeAnim?.removeAllListeners()
        closeAnim?.end()
        updateUIToNormal()
    }

    private fun updateUIToNormal() {
        findViewById<ImageView>(R.id.connection_progress).visibility = View.GONE
        findViewById<LysTextView>(R.id.main_state_tv).text = getString(R.string.not_connected)
        findViewById<LysTextView>(R.id.main_state_tv)
            .setTextColor(resources.getColor(R.color.main_state_tv_bad))
        findViewById<ImageView>(R.id.connection_icon)?.setImageResource(R.drawable.icon_disconnected)
        findViewById<ImageView>(R.id.main_logo)?.setImageResource(R.drawable.icon_origin_ok)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving this screen for good also tears down any connection.
        VpnServerManager.cancelConnection()
    }


    override fun onBackPressed() {
        // super is not called; the connection is cancelled and then the whole process is ended.
        VpnServerManager.cancelConnection()
        android.os.Process.killProcess(android.os.Process.myPid())
    }



    /**
     * The View parameter gives this the signature that layout onClick attributes require; like the
     * other controls, it is blocked during transitions.
     */
    fun openMenu(view: View) {
        if (checkCanClick()) {
            startAty(MenuAty::class.java)
        }
    }

    private
    /**
     * Registered in a property initializer, so it is created during construction, before the
     * activity starts. A true result means consent was not granted and shows a toast.
     */
    val connect: ActivityResultLauncher<Void?> = registerForActivityResult(ConnCallBack()) {
        if (it) {
            Toast.makeText(this, R.string.control_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true for failure. getSynchronousResult skips the consent screen when possible; when
     * it returns null, the launcher calls createIntent and later parseResult.
     */
    private class ConnCallBack : ActivityResultContract<Void?, Boolean>() {
        private var cachedIntent: Intent? = null

        override fun getSynchronousResult(
            context: Context, input: Void?
        ): SynchronousResult<Boolean>? {
            // In vpn mode, prepare returns an Intent only when the user still has to grant
            // consent.
            return if (DataStore.serviceMode == "vpn") {
                VpnService.prepare(context)?.let {
                    cachedIntent = it  // 只在非null时缓存Intent
                    // The return leaves getSynchronousResult with null, which makes the launcher
                    // show the cached consent Intent.
                    return null
                }
                // Consent is already held, so event 3 is posted directly and false is delivered
                // without any screen.
                LiveDataEventBus.setValue(3, Any())
                SynchronousResult(false)  // 返回false表示没有错误
            } else {
                LiveDataEventBus.setValue(3, Any())
                SynchronousResult(false)  // 返回false表示没有错误
            }
        }

        override fun createIntent(context: Context, input: Void?): Intent {
            // Relies on getSynchronousResult having cached a non-null Intent in the same launch;
            // clearing it stops a stale Intent from being reused.
            val intent = cachedIntent!!
            cachedIntent = null  // 确保只使用一次
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            if (resultCode == RESULT_OK) {
                // Consent granted, so event 3 resumes performConn, and false means no toast.
                LiveDataEventBus.setValue(3, Any())
                return false
            } else {
                Timber.e("Failed to start VpnService: $intent")
                return true
            }
        }
    }

    /**
     * Returns true only when no consent is needed, as in proxy mode. Otherwise it starts the
     * consent flow and returns false, and the connection then resumes through event 3 rather than
     * through this call.
     */
    fun permissionCheck(): Boolean {
        // Proxy mode never asks for consent, so the check passes at once.
        val intent = if (DataStore.serviceMode == "vpn") VpnService.prepare(this) else null

        if (intent != null) {
            connect.launch(null)  // 启动 VPN 服务的意图
            return false
        } else {
            return true
        }
    }


}
