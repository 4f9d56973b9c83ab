/*
 * Checks the secondary pages. These are the menu and what its entries start, the terms page,
 * NormalDialog's title, and the result page for both outcomes with its one-time guide. They also
 * include the speed test web page. resultPage starts RstPage with the isConn extra and runs the
 * looper briefly so its delayed work lands. Started intents are read either through
 * AppTest.started or through the shadow's next started activity.
 */
package com.master

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.preference.DataStore
import com.master.core.page.MainActivity
import com.master.core.page.MenuAty
import com.master.core.page.RstPage
import com.master.core.page.TermsAty
import com.master.core.web.Web
import com.master.host.runMainLooper
import com.master.ui.NormalDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PagesTest : AppTest() {

    private fun resultPage(isConn: Boolean) =
        launch(RstPage::class.java, Intent(app, RstPage::class.java).putExtra("isConn", isConn)).also { runMainLooper(300) }

    @Test
    fun menuShowsTheVersionAndOpensItsEntries() {
        val menu = launch(MenuAty::class.java)
        assertEquals("v1.0.0", text(menu, R.id.menu_v))

        // Terms and privacy both open TermsAty, and only their title and content extras tell them
        // apart.
        click(menu, R.id.menu_term)
        started(TermsAty::class.java)!!.let {
            assertEquals(app.getString(R.string.t_of_s), it.getStringExtra("title"))
            assertEquals(app.getString(R.string.term_content), it.getStringExtra("content"))
        }
        click(menu, R.id.menu_privacy)
        started(TermsAty::class.java)!!.let {
            assertEquals(app.getString(R.string.privacy_policy), it.getStringExtra("title"))
            assertEquals(app.getString(R.string.privacy_content), it.getStringExtra("content"))
        }
        // Rate us opens a view intent aimed at the store app's package.
        click(menu, R.id.menu_rate_us)
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("com.android.vending", it.`package`)
        }
        // Share wraps a send intent with non-empty text inside a chooser.
        click(menu, R.id.menu_share)
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            @Suppress("DEPRECATION")
            val shared = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, shared.action)
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())
        }
    }

    @Test
    fun termsPageShowsWhatItWasGiven() {
        // Plain strings, so the displayed text can be compared exactly.
        val extras = Bundle().apply {
            putString("title", "Terms")
            putString("content", "Plain terms.")
        }
        val terms = launch(TermsAty::class.java, Intent(app, TermsAty::class.java).putExtras(extras))
        assertEquals("Terms", text(terms, R.id.terms_title_tv))
        assertEquals("Plain terms.", text(terms, R.id.terms_content))
    }

    @Test
    fun dialogShowsTheTitleItIsGiven() {
        val dialog = NormalDialog(launch(MenuAty::class.java))
        // The trailing lambda is the action handler, which is not run here.
        dialog.settleContent("Switch server?", "The tunnel restarts.", "OK") {}
        assertEquals("Switch server?", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
    }

    @Test
    fun resultPageShowsEachOutcome() {
        val connected = resultPage(true)
        assertEquals(app.getString(R.string.rst_connect_title), text(connected, R.id.rst_title))
        assertEquals(app.getString(R.string.rst_connect_subtitle), text(connected, R.id.rst_subtitle))
        // createdFromResId tells which drawable resource the logo was set from.
        assertEquals(R.mipmap.rst_connected, shadowOf(connected.findViewById<ImageView>(R.id.rst_logo).drawable).createdFromResId)

        val disconnected = resultPage(false)
        assertEquals(app.getString(R.string.rst_disconnect_title), text(disconnected, R.id.rst_title))
        assertEquals(app.getString(R.string.rst_disconnect_subtitle), text(disconnected, R.id.rst_subtitle))
        assertEquals(R.mipmap.rst_disconnected, shadowOf(disconnected.findViewById<ImageView>(R.id.rst_logo).drawable).createdFromResId)
    }

    @Test
    fun guideShowsOncePerInstallAndFinishingPostsTheTimeOnPage() {
        val first = resultPage(true)
        // The child count with the guide shown; after this first showing the flag is set.
        val shownWith = first.findViewById<ViewGroup>(R.id.rst_container).childCount
        assertTrue(DataStore.isShowUserGuide)
        val second = resultPage(true)
        // The second page has one child fewer because the guide is not added again.
        assertEquals(shownWith - 1, second.findViewById<ViewGroup>(R.id.rst_container).childCount)

        // Finishing the first page logs its time-on-page event.
        first.finish()
        assertTrue(events().any { it.startsWith("EVENT->con_result_active_time") })
    }

    @Test
    fun speedTestPageLoadsItsAddress() {
        val home = launch(MainActivity::class.java)
        click(home, R.id.main_speed)

        // Launching Web with the intent that home started gives the page the same extras.
        val web = launch(Web::class.java, started(Web::class.java))
        assertEquals("Speed Test", text(web, R.id.web_head))
        // lastLoadedUrl is the address the WebView was asked to load.
        assertEquals("https://www.highspeedinternet.com/tools/speed-test", shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }
}
