/*
 * Tests the server list page. It checks loading and storing the free groups with their pings, the
 * order of stored servers, and the two ways of choosing. Choosing a server or smart choice hands
 * the choice to home and starts a connect. VPN consent is granted before each test, so no connect
 * waits for it. openLoadedList waits until the adapter has groups, and chooseFirstServer expands
 * group 0 and clicks its first child.
 */
package com.master

import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import com.github.shadowsocks.preference.DataStore
import com.master.core.CoreModel
import com.master.core.VpnServerManager
import com.master.core.bean.NetworkItem
import com.master.core.bean.ServerList
import com.master.core.page.MainActivity
import com.master.core.page.RstPage
import com.master.core.page.SevListAty
import com.master.host.runMainLooper
import com.master.ui.NormalDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class ServerListTest : AppTest() {

    @Before
    fun vpnConsentGiven() {
        ShadowVpnService.setPrepareResult(null)
    }

    private fun openLoadedList(): SevListAty = launch(SevListAty::class.java).also { list ->
        assertTrue(runMainLooper { list.connServerAdapter.groupCount > 0 })
    }

    private fun chooseFirstServer(list: SevListAty) {
        list.findViewById<ExpandableListView>(R.id.sev_content_view).apply {
            expandGroup(0)
            // Once group 0 is expanded, flat position 1 is its first child, since position 0 is
            // the group header.
            performItemClick(null, 1, 0)
        }
    }

    @Test
    fun refreshShowsTheFreeGroupsStoresThemAndPings() {
        useApiAdConfig()
        val list = openLoadedList()
        val adapter = list.connServerAdapter

        // The groups show in the fetched order, and the same two are stored.
        assertEquals(listOf("Loopback East", "Loopback West"), (0 until adapter.groupCount).map { adapter.getGroup(it).gpName })
        assertEquals(setOf("Loopback East", "Loopback West"), CoreModel.getServListFromDao()!!.map { it.gpName }.toSet())
        assertTrue(runMainLooper(10_000) { adapter.getPing("127.0.0.2").endsWith("ms") })
        val row = adapter.getChildView(0, 0, false, null, list.findViewById(R.id.sev_content_view))
        assertEquals(adapter.getPing("127.0.0.2"), row.findViewById<TextView>(R.id.g_item_ping).text.toString())

        // A second page opened now also holds the two groups.
        val next = launch(SevListAty::class.java)
        assertEquals(2, next.connServerAdapter.groupCount)

        val banner = list.findViewById<FrameLayout>(R.id.sev_ad)
        // The banner must be laid out with a height, yet shorter than the window, so the list
        // stays visible.
        assertTrue(runMainLooper { banner.childCount > 0 && banner.getChildAt(0).height > 0 })
        val groups = list.findViewById<ExpandableListView>(R.id.sev_content_view)
        assertTrue(groups.height > 0 && groups.childCount > 0)
        assertTrue(banner.getChildAt(0).height < list.window.decorView.height)
    }

    @Test
    fun storedServersComeHighestRankFirstAndOneWithoutAddressesShows() {
        // gId is the item ID divided by 10, so 71 and 72 fall in group 7 and 81 in group 8.
        fun item(id: Long, rank: Int) = NetworkItem().apply { iId = id; gId = id / 10; iRank = rank; ipList = listOf("127.0.0.9") }
        CoreModel.saveServerList(listOf(
            ServerList(7, 1, 0).apply { itemList = listOf(item(71, 1), item(72, 4)) },
            ServerList(8, 3, 0).apply { itemList = listOf(item(81, 2)) }))

        val stored = CoreModel.getServListFromDao()!!
        // Groups come back highest rank first, 8 with rank 3 before 7 with rank 1. Within group 7,
        // item 72 with rank 4 comes before 71 with rank 1.
        assertEquals(listOf(8L, 7L), stored.map { it.gID })
        assertEquals(listOf(72L, 71L), stored[1].itemList!!.map { it.iId })

        val list = launch(SevListAty::class.java)
        // An item with no addresses still gets a row, with an empty ping text.
        stored[1].itemList!![0].ipList = emptyList()
        list.connServerAdapter.updateData(stored)
        val row = list.connServerAdapter.getChildView(1, 0, false, null, list.findViewById(R.id.sev_content_view))
        assertEquals("", row.findViewById<TextView>(R.id.g_item_ping).text.toString())
    }

    @Test
    fun choosingAServerMakesHomeStoreItAndConnect() {
        val home = launch(MainActivity::class.java)
        val list = openLoadedList()

        chooseFirstServer(list)

        // Choosing finishes the list, stores 101 as the last ID, shows East 1 on home and starts
        // connecting.
        assertTrue(list.isFinishing)
        assertEquals(101L, DataStore.lastConnId)
        assertEquals("East 1", text(home, R.id.main_sev_tv))
        assertTrue(VpnServerManager.isConnecting())
        assertNotNull(awaitStarted(RstPage::class.java))
    }

    @Test
    fun whileConnectedTheChoiceIsConfirmedFirst() {
        val home = launch(MainActivity::class.java)
        VpnServerManager.changeState(1)
        runMainLooper(200)
        val list = openLoadedList()

        chooseFirstServer(list)

        // While connected, the list stays open until the dialog's action is clicked.
        assertFalse(list.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as NormalDialog
        dialog.findViewById<View>(R.id.dialog_action).performClick()
        assertTrue(list.isFinishing)
        assertEquals("East 1", text(home, R.id.main_sev_tv))
        assertEquals(101L, DataStore.lastConnId)
    }

    @Test
    fun smartButtonChoosesSmartAndConnects() {
        DataStore.lastConnId = 101
        val home = launch(MainActivity::class.java)
        val list = launch(SevListAty::class.java)

        list.smartConn(View(list))

        assertTrue(list.isFinishing)
        // Smart choice stores -1 as the last ID, and home shows the smart-choice label.
        assertEquals(-1L, DataStore.lastConnId)
        assertEquals(app.getString(R.string.select_best), text(home, R.id.main_sev_tv))
        assertTrue(VpnServerManager.isConnecting())
        assertNotNull(awaitStarted(RstPage::class.java))
    }
}
