/*
 * Runs a VPN connection session on top of the shadowsocks service. It binds to the service, asks
 * CoreModel for a node, waits for a connect interstitial ad to settle, then writes a single
 * profile and starts the service. Progress is published as one shared VpnConnState through
 * vpnConnState, which changeState sets from both the connect flow and the service's stateChanged
 * callback. Connecting runs postConn or smartConn, then loadConnAD, performNext, performToConn and
 * startLocalServer; loadConnAD must run before performNext, because performNext reads the
 * isADReady flag that loadConnAD resets. Disconnecting runs cancelConnection and delayClose, and a
 * heartbeat request to the server host follows both starting and stopping.
 */
package com.master.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.acl.Acl
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.master.core.ad.ADManager
import com.master.core.ad.Cache
import com.master.core.ad.MasterIntersADListener
import com.master.core.bean.UsrConn
import com.master.core.bean.VpnConnState
import com.master.core.event.Event
import com.master.core.log.L
import com.master.core.page.RstPage
import com.master.net.OkHttpUtils
import com.master.utils.DeviceUtils
import com.master.utils.LYSLiveData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import sg.bigo.ads.api.InterstitialAd
import timber.log.Timber

object VpnServerManager : IManager, ShadowsocksConnection.Callback {

    /**
     * Main-thread handler for every delayed step, so starting the service, stopping it and
     * scheduling heartbeats all run on the main thread.
     */
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Created holding a default VpnConnState, which the !! in changeState and the is* checks rely
     * on.
     */
    val vpnConnState: LYSLiveData<VpnConnState> = LYSLiveData(VpnConnState())

    /**
     * Held weakly so this process-wide object does not keep the context given to initServer alive.
     */
    var weakContext: WeakReference<Context>? = null

    override fun load() {}

    /**
     * Binds to the shadowsocks service with this object as callback, so stateChanged starts
     * receiving service states. It also sets the custom ACL rules to not bypass by default and to
     * bypass two fixed hostnames; startLocalServer selects these rules by setting each profile's
     * route to custom-rules.
     */
    fun initServer(context: Context) {
        weakContext = WeakReference(context)
        weakContext?.get()?.let {
            connection.connect(it, this)
        }

        val acl = Acl.customRules
        acl.bypass = false
        acl.bypassHostnames.clear()
        acl.bypassHostnames.add("alpha.example")
        acl.bypassHostnames.add("beta.example")
        Acl.customRules = acl
        Timber.tag("VpnServerManager").e("Add Route :${Acl.customRules}")
    }

    /**
     * Cancels whichever CoreModel request is pending and interrupts the connect ad, then returns
     * to NORMAL while keeping the current connInfo, or null if there is no value.
     */
    fun cancelConn(){
        connCall?.cancel()
        smartConnCall?.cancel()
        connADLoader?.interrupt()
        with(vpnConnState.value) {
            changeState(VpnConnState.NORMAL, this?.connInfo)
        }
    }

    /**
     * Pending request from postConn, kept so cancelConn can cancel it.
     */
    var connCall: Call? = null

    /**
     * now is taken before the request, so the 2000 ms minimum in performToConn counts from this
     * call rather than from the reply.
     */
    fun postConn(nodeId: String) {
        changeState(VpnConnState.CONNECTING)
        val now = System.currentTimeMillis()
        loadConnAD(ADManager.AD_TYPE_CONN)
        // CoreModel reports on the main thread. A failure, or a reply without a connection, goes
        // back to idle.
        connCall = CoreModel.postConn(nodeId) { success, info ->
            if (success && info != null) {
                performNext(now, info)
            } else {
                Event.post("ms_connect_failed")
                changeState(VpnConnState.NORMAL)
            }
        }
    }

    /**
     * Keeps the connecting state visible for at least 2000 ms after startTime, then starts the
     * service only if the app is in the foreground. Example: 700 ms elapsed gives a delay of 1300
     * ms, and 2500 ms elapsed gives 0. The clock is read twice, so the delay can be off by the few
     * ms between the reads.
     */
    fun performToConn(startTime: Long, conn: UsrConn) {
        handler.postDelayed({
            if (App.INSTANCE?.isAppInBack() == false) {
                startLocalServer(conn)
                // 500 ms after the start the connect ad is shown; if show returns false the result
                // page opens at once, otherwise onAdClose in loadConnAD's listener opens it.
                Observable.just(1)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (connADLoader?.show() == false) {
                            goToRstPage(true)
                        }
                    }
            } else {
                // In the background the attempt is dropped, and cancelConn puts the state back to
                // NORMAL.
                Event.post("ms_connect_failed")
                cancelConn()
            }
        }, if ((System.currentTimeMillis() - startTime) < 2000) {
            2000 - (System.currentTimeMillis() - startTime)
        } else {
            0L
        })
    }

    /**
     * true opens the page for a finished connect, false for a finished disconnect.
     */
    fun goToRstPage(isSuccess: Boolean) {
        Event.post( if (isSuccess) {
            "connect_success"
        }else {
            "disconnect_success"
        })
        RstPage.startPage(isSuccess)
    }

    /**
     * Ad loader of the current connect attempt, replaced on each loadConnAD call; performToConn
     * shows it and cancelConn interrupts it.
     */
    var connADLoader: ADManager.InsertADManager? = null
    /**
     * Only notified by the ad listener; performNext polls isADReady instead of waiting here.
     */
    val lock = Object()
    /**
     * Set true by any ad outcome that ends loading (failure, ready, limit, interrupt or timeout),
     * so a connect never waits for an ad that will not come.
     */
    val isADReady = AtomicBoolean(false)

    fun loadConnAD(adType: Int) {
        // Every connect attempt starts here, so this one reset makes each attempt wait for its own
        // ad, whether the one before connected or failed.
        isADReady.set(false)
        connADLoader = ADManager.InsertADManager(object : MasterIntersADListener<Cache<InterstitialAd>> {
            override fun onADLoadFailed() {
                isADReady.set(true)
                synchronized(lock) {
                    lock.notifyAll()
                }
            }

            override fun onADCanShow(ad: Cache<InterstitialAd>) {
                isADReady.set(true)
                synchronized(lock) {
                    lock.notifyAll()
                }
            }

            override fun onADCanShow(ad: Cache<InterstitialAd>, adManager: ADManager.InsertADManager) {
                isADReady.set(true)
                synchronized(lock) {
                    lock.notifyAll()
                }
            }

            override fun onADLimit() {
                isADReady.set(true)
                synchronized(lock) {
                    lock.notifyAll()
                }
            }

            override fun onADInterrupt() {
                isADReady.set(true)
                synchronized(lock) {
                    lock.notifyAll()
                }
            }

            // Fires after the ad shown in performToConn is closed, and opens the connect result
            // page in place of the direct call there.
            override fun onAdClose() {
                goToRstPage(true)
            }

            override fun onADLoadTimeOut() {
                isADReady.set(true)
                synchronized(lock) {
                    lock.notifyAll()
                }
            }
        })
        connADLoader?.start(adType)
    }

    /**
     * Same flow as postConn, except that CoreModel picks the node instead of the caller.
     */
    fun smartConn() {
        changeState(VpnConnState.CONNECTING)
        loadConnAD(ADManager.AD_TYPE_CONN)
        val now = System.currentTimeMillis()
        // The list comes best first, so the first entry is the one to connect to.
        smartConnCall = CoreModel.smartConn { success, list ->
            val conn = list?.firstOrNull()
            if (success && conn != null) {
                performNext(now, conn)
            } else {
                Event.post("ms_connect_failed")
                changeState(VpnConnState.NORMAL)
            }
        }
    }

    /**
     * Both callers check conn for null before calling, which the !! relies on.
     */
    fun performNext(startTime: Long, conn: UsrConn?) {
        if (isADReady.get() == true) {
            performToConn(startTime, conn!!)
        } else {
            // wait until the connect ad has settled before connecting
            GlobalScope.launch {
                // Polls every 200 ms instead of waiting on lock, so the notifyAll calls in the ad
                // listener do not wake this loop.
                while (isActive && isADReady.get() == false) {
                    delay(200L)
                }
                // This runs on a background coroutine, but performToConn only posts to the main
                // handler, so the connect work still runs on the main thread.
                performToConn(startTime, conn!!)
            }
        }
    }

    /**
     * state is one of VpnConnState's NORMAL, CONNECTED, CONNECTING and DISCONNECTING, which the
     * isConnected, isConnecting and isDisconnecting checks below read. The same VpnConnState
     * instance is changed in place and posted, so observers always receive one shared object.
     */
    fun changeState(state: Int, conn: UsrConn? = null) {
        vpnConnState.value!!.apply {
            connState = state
            connInfo = conn
            vpnConnState.postValue(this)
        }
    }

    /**
     * Without showAD, stops the service at once and runs successCallback. With showAD, the state
     * becomes DISCONNECTING and a disconnect ad is loaded; each handled outcome stops the service
     * through delayClose, and most of them then open the result page instead of running
     * successCallback.
     */
    fun cancelConnection(showAD: Boolean = false, successCallback: (() -> Unit)? = null) {
        if (showAD) {
            changeState(VpnConnState.DISCONNECTING)
            val startTime = System.currentTimeMillis()
            ADManager.InsertADManager(object : MasterIntersADListener<Cache<InterstitialAd>> {
                override fun onADLoadFailed() {
                    delayClose(startTime) {
                        goToRstPage(false)
                    }
                }

                override fun onADCanShow(ad: Cache<InterstitialAd>) { }

                override fun onADCanShow(ad: Cache<InterstitialAd>, adManager: ADManager.InsertADManager) {
                    // If the ad is ready while the app is in the background, the service stops
                    // without the ad and the caller's callback runs instead of the result page.
                    if(App.INSTANCE?.isAppInBack() == true){
                        delayClose(startTime, successCallback)
                        Event.post("disconnect_ads_failed")
                        return
                    }
                    delayClose(startTime) {
                        L.e("AD", "cancelConnection show ADMOB")
                        // If show returns false the result page opens directly; otherwise
                        // onAdClose opens it after the ad closes.
                        if (adManager.show() == false) {
                            goToRstPage(false)
                        }
                    }
                    Event.post("disconnect_ads_success")
                }

                override fun onADInterrupt() {
                }

                override fun onADLoadTimeOut() {
                    delayClose(startTime) {
                        goToRstPage(false)
                    }
                }

                override fun onAdClose() {
                    goToRstPage(false)
                }

                override fun onADLimit() {
                    delayClose(startTime) {
                        goToRstPage(false)
                    }
                }
            }).start(ADManager.AD_TYPE_DIS)
        } else {
            Core.stopService()
            successCallback?.invoke()
        }
    }

    /**
     * Like performToConn, keeps the disconnecting state visible for at least 2000 ms after
     * startTime. The heartbeat with pass=0 is sent 200 ms after the stop.
     */
    fun delayClose(startTime: Long, callback: (() -> Unit)?) {
        // Example: startTime 500 ms ago gives a delay of 1500 ms, and 2300 ms ago gives 0, so a
        // slow ad adds no further wait.
        val delayMillis = if (2000 - (System.currentTimeMillis() - startTime) > 0L) {
            2000 - (System.currentTimeMillis() - startTime)
        } else {
            0L
        }
        handler.postDelayed({
            Event.post("ms_disconnect_success")
            Core.stopService()
            callback?.invoke()
            handler.postDelayed({
                postHeartBeat(0)
            },200)
        }, delayMillis)
    }

    /**
     * Builds a new profile from the node. It copies feature settings from the current main
     * profile, then takes host from ip, method, port and password from the first compte entry, and
     * name from net. first() throws if compte is empty.
     */
    fun startLocalServer(conn: UsrConn) {
        val profile = Profile()
        Core.currentProfile?.main?.copyFeatureSettingsTo(profile)
        // Clearing all profiles, once the current one has been read, leaves the new server as the
        // only stored profile.
        ProfileManager.clear()
        profile.host = conn.ip
        profile.method = conn.compte.first().m
        profile.remotePort = conn.compte.first().p
        profile.password = conn.compte.first().s
        profile.name = conn.net
        profile.route = "custom-rules"
        val createdProfile = ProfileManager.createProfile(profile)
        Core.switchProfile(createdProfile.id)
        Core.startService()
        Timber.tag("VpnServerManager").e("Apply user route ${createdProfile.route}")
        Event.post("ms_connect_success")
        // The pass=1 heartbeat is sent 500 ms after the service start.
        handler.postDelayed({
            postHeartBeat(1)
        }, 500)
    }

    /**
     * Sends a GET to the current profile's host, carrying package name, version name, the pass
     * flag and a device identifier as query parameters. pass is 1 after a start and 0 after a
     * stop. With no current host, nothing is sent.
     */
    fun postHeartBeat(pass: Int) {
        val profile = Core.currentProfile
        var ip = profile?.main?.host

        if (ip == null) {
            return
        }

        val sb = StringBuilder()
        sb.append("https://")
        sb.append(ip)
        sb.append("/master_check")
        sb.append("?pkg=")
        sb.append(Core.app.packageName)
        sb.append("&ver=")
        sb.append(Core.packageInfo.versionName)
        sb.append("&pass=")
        sb.append(pass)
        sb.append("&dev=")
        sb.append(DeviceUtils.getUniqueIdentifier())

        val request = Request.Builder().apply {
            get().url(sb.toString())
        }.build()

        // The call is enqueued and runs asynchronously. The response body is only logged, and
        // network failures are ignored in onFailure.
        try {
            OkHttpUtils.client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val body = response.body.string()
                        L.e("VpnServerManager", body)
                    }
                    // Closed for unsuccessful responses too, so each response is released either
                    // way.
                    response.close()
                }
            })
        } catch (e: Exception) {
        }

    }

    override fun onServiceConnected(service: IShadowsocksService) {}

    /**
     * Idle and Stopped map to NORMAL and Connected to CONNECTED; any other state leaves
     * vpnConnState as it is. Because conn defaults to null, each mapped change also clears
     * connInfo.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        when (state) {
            BaseService.State.Idle -> changeState(VpnConnState.NORMAL)
            BaseService.State.Connected -> changeState(VpnConnState.CONNECTED)
            BaseService.State.Stopped -> changeState(VpnConnState.NORMAL)
            else -> {}
        }
    }

    fun isConnected(): Boolean {
        return vpnConnState.value!!.connState == VpnConnState.CONNECTED
    }

    fun isConnecting(): Boolean {
        return vpnConnState.value!!.connState == VpnConnState.CONNECTING
    }

    fun isDisconnecting():Boolean{
        return vpnConnState.value!!.connState == VpnConnState.DISCONNECTING
    }

    var smartConnCall: Call? = null

    /**
     * Bound in initServer with this object as its callback.
     */
    val connection = ShadowsocksConnection(true)

}
