package com.master

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.preference.DataStore
import com.master.core.CoreModel
import com.master.core.VpnServerManager
import com.master.core.ad.ADManager
import com.master.core.bean.ServerList
import com.master.core.dao.MainDao
import com.master.host.AppRunner
import com.master.host.runMainLooper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/**
 * Each test starts as a fresh install with the API replacement serving. The app's singletons
 * outlive a test, so their state goes back to a fresh process first, and flows a test started are
 * let finish before its activities are destroyed.
 */
@RunWith(AppRunner::class)
abstract class AppTest {
    /**
     * Kept so that teardown can destroy every activity a test launched.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private val started = ArrayList<Intent>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // Clears storage, caches, config and connection state before the idle. The idle then runs
        // anything the reset posted, so it lands before the test body.
        MainDao.adDao.clearAll()
        MainDao.serListDao.deleteAll()
        ADManager.normalADCache.clear()
        ADManager.inloadCache.clear()
        ADManager.setAdConfigs(null)
        VpnServerManager.changeState(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun settle() {
        // Waits up to 15 s for any connect, disconnect or ping to end. Otherwise it would still be
        // running during teardown and into the next test.
        runMainLooper(15_000) { !VpnServerManager.isConnecting() && !VpnServerManager.isDisconnecting() && !pingRunning() }
        // Newest first, like a back stack. runCatching keeps one failed teardown from skipping the
        // rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
        // App.onCreate plants a DebugTree for each test's application, so trees are uprooted here
        // to keep them from piling up.
        Timber.uprootAll()
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    fun <T : Activity> controller(activity: T): ActivityController<*> = controllers.first { it.get() === activity }

    /** The newest intent that started [type], or null. */
    fun started(type: Class<*>): Intent? {
        // nextStartedActivity removes each intent it returns, so every drained intent is kept in
        // started for later calls.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
        return started.lastOrNull { it.component?.className == type.name }
    }

    fun awaitStarted(type: Class<*>, timeoutMs: Long = 15_000): Intent? {
        runMainLooper(timeoutMs) { started(type) != null }
        return started(type)
    }

    /** Fetches the ad config from the API as the splash does. */
    fun useApiAdConfig() {
        ADManager.loadADConfigFromNet()
        // A non-empty adCacheConfig means the fetched config has been stored.
        runMainLooper { DataStore.adCacheConfig.isNotEmpty() }
    }

    /** Fetches and stores the server list from the API as the server list page does. */
    fun fetchServerList(): List<ServerList>? {
        var result: List<ServerList>? = null
        var done = false
        CoreModel.getServerList { _, list -> result = list; done = true }
        runMainLooper { done }
        return result
    }

    fun events(): List<String> = ShadowLog.getLogsForTag("F_EVENT").map { it.msg }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
    }

    /**
     * Reads CoreModel's private inPing by reflection. getBoolean(null) needs the field to stay
     * static and keep this name.
     */
    private fun pingRunning() = CoreModel::class.java.getDeclaredField("inPing").run {
        isAccessible = true
        getBoolean(null)
    }
}
