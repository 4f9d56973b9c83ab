/*
 * Drives the home page against the test API server. It covers the server label home shows,
 * connecting through smart choice, a stored server or proxy mode, disconnecting, and the
 * forced-update, ban and native-ad replies. recordStates follows VpnServerManager.vpnConnState
 * while home lives and drops repeats. A list such as 2, 1 therefore means connecting and then
 * connected, and 3, 0 means disconnecting and then idle. Each connect or disconnect ends with
 * RstPage being started, and its isConn extra tells which way it went.
 */
package com.master

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import com.master.core.CoreModel
import com.master.core.UpdateDialog
import com.master.core.VpnServerManager
import com.master.core.page.MainActivity
import com.master.core.page.RstPage
import com.master.host.runMainLooper
import com.master.ui.NormalDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class HomeTest : AppTest() {

    /** The connection states home goes through from now on, repeats left out. */
    private fun recordStates(home: MainActivity): List<Int> = ArrayList<Int>().also { states ->
        VpnServerManager.vpnConnState.observe(home) { if (states.lastOrNull() != it.connState) states += it.connState }
        // Observing a LiveData that holds a value delivers that value at once, so clearing here
        // keeps only the changes that follow.
        states.clear()
    }

    @Test
    fun homeShowsTheSmartChoiceOrTheStoredServer() {
        val smart = launch(MainActivity::class.java)
        // With nothing stored, the label is the smart-choice string.
        assertEquals(app.getString(R.string.select_best), text(smart, R.id.main_sev_tv))

        fetchServerList()
        // 201 is the fetched list's server named West 1, so the next home shows that name.
        DataStore.lastConnId = 201
        assertEquals("West 1", text(launch(MainActivity::class.java), R.id.main_sev_tv))
    }

    @Test
    fun smartConnectUsesTheBestServerAndOpensTheResult() {
        useApiAdConfig()
        val home = launch(MainActivity::class.java)
        val states = recordStates(home)

        click(home, R.id.main_logo)
        // The first click asks for VPN consent. The test answers that request with RESULT_OK after
        // making prepare report that consent is given.
        val consent = shadowOf(home).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null)

        val result = awaitStarted(RstPage::class.java)!!
        assertTrue(result.getBooleanExtra("isConn", false))
        assertEquals(listOf(2, 1), states)
        assertEquals(app.getString(R.string.connect_success), text(home, R.id.main_state_tv))
        val profile = Core.currentProfile!!.main
        assertEquals("127.0.0.4", profile.host)
        assertEquals(8390, profile.remotePort)
        assertEquals("west-one-secret", profile.password)
        assertEquals("aes-128-gcm", profile.method)
    }

    @Test
    fun chosenServerConnectsWithItsCredentials() {
        fetchServerList()
        DataStore.lastConnId = 102
        // Consent is already given, so one click connects with no result round trip.
        ShadowVpnService.setPrepareResult(null)
        val home = launch(MainActivity::class.java)

        click(home, R.id.main_logo)

        assertTrue(awaitStarted(RstPage::class.java)!!.getBooleanExtra("isConn", false))
        assertTrue(VpnServerManager.isConnected())
        val profile = Core.currentProfile!!.main
        assertEquals("127.0.0.3", profile.host)
        assertEquals("east-two-secret", profile.password)
        // 102 is the list's East 2, and its host, password and name land in the profile.
        assertEquals("East 2", profile.name)
    }

    @Test
    fun proxyModeConnectsWithoutAskingForVpnConsent() {
        // Writes serviceMode straight into the data_store preferences before home starts, so the
        // connect runs in proxy mode.
        app.getSharedPreferences("data_store", Context.MODE_PRIVATE).edit().putString("serviceMode", "proxy").commit()
        val home = launch(MainActivity::class.java)

        click(home, R.id.main_logo)

        assertTrue(awaitStarted(RstPage::class.java)!!.getBooleanExtra("isConn", false))
        assertTrue(VpnServerManager.isConnected())
    }

    @Test
    fun disconnectGoesIdleAndOpensTheResult() {
        useApiAdConfig()
        val home = launch(MainActivity::class.java)
        // Forces the connected state and lets it settle, so recording starts from connected.
        VpnServerManager.changeState(1)
        runMainLooper(500)
        val states = recordStates(home)

        click(home, R.id.main_logo)

        assertFalse(awaitStarted(RstPage::class.java)!!.getBooleanExtra("isConn", true))
        // The idle state can arrive after the result page starts, so the test waits for it.
        runMainLooper(2_000) { states.lastOrNull() == 0 }
        assertEquals(listOf(3, 0), states)
        assertEquals(app.getString(R.string.not_connected), text(home, R.id.main_state_tv))
    }

    @Test
    fun versionBelowTheApiMinimumOpensTheForcedUpdate() {
        launch(MainActivity::class.java)
        // Set after launch, so the next server list reply finds 0.9.0 too old and opens the update
        // dialog, whose title ends with 1.0.0.
        Core.packageInfo.versionName = "0.9.0"

        CoreModel.getServerList { _, _ -> }

        assertTrue(runMainLooper { ShadowDialog.getLatestDialog() is UpdateDialog })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.up_title).text.endsWith("1.0.0"))
        // A forced update has no close button and cannot be cancelled.
        assertEquals(View.GONE, dialog.findViewById<ImageView>(R.id.close).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun bannedDeviceGetsTheBanDialog() {
        // The test API server answers requests from this ANDROID_ID with a ban.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "banned-device-0001")
        launch(MainActivity::class.java)

        CoreModel.getServerList { _, _ -> }

        assertTrue(runMainLooper { ShadowDialog.getLatestDialog() is NormalDialog })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.uninstall_no_del_tip), dialog.findViewById<android.widget.TextView>(R.id.dialog_subtitle).text.toString())
    }

    @Test
    fun loadedNativeAdFillsHome() {
        useApiAdConfig()
        val home = launch(MainActivity::class.java)

        assertTrue(runMainLooper { home.findViewById<View>(R.id.home_ad).visibility == View.VISIBLE })
        // The headline and ad tag are filled from the loaded native ad.
        assertEquals("home-native-1", text(home, R.id.ad_headline))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ad_tag).visibility)
    }
}
