/*
 * Shows the menu screen: fills four MenuItemView rows with an icon, a title and a click action,
 * and shows the app version. Rate opens a store page, share opens a plain-text chooser, and the
 * terms and privacy rows open TermsAty with a title and body string.
 */
package com.master.core.page

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.github.shadowsocks.Core
import com.master.R
import com.master.ui.LysTextView
import com.master.ui.MenuItemView

class MenuAty : BaseAty() {
    override fun createView(savedInstanceState: Bundle?): Int {
        return R.layout.activity_menu
    }

    override fun onCreateOver(savedInstanceState: Bundle?) {
        super.onCreateOver(savedInstanceState)
        initView()
    }

    fun initView() {
        // Version text is read from Core.packageInfo and prefixed with v, for example v1.2.3.
        findViewById<LysTextView>(R.id.menu_v).setText("v" + Core.packageInfo.versionName)
        findViewById<MenuItemView>(R.id.menu_rate_us).setIcon(R.mipmap.ic_menu_rate)
        findViewById<MenuItemView>(R.id.menu_rate_us).setTitle(getString(R.string.rate_us))
        // Pins the view intent to one store app package. If starting it throws, for example when
        // that app is absent, the catch sends the same URL without a package so any handler, such
        // as a browser, can open it.
        findViewById<MenuItemView>(R.id.menu_rate_us).setOnClickListener {
            try {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.master.fast.unblock.super.proxy")
                intent.`package` = "com.android.vending"
                startActivity(intent)
            } catch (e: Exception) {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.master.fast.unblock.super.proxy")
                startActivity(intent)
            }
        }
        findViewById<MenuItemView>(R.id.menu_share).setIcon(R.mipmap.ic_menu_share)
        findViewById<MenuItemView>(R.id.menu_share).setTitle(getString(R.string.share))
        findViewById<MenuItemView>(R.id.menu_share).setOnClickListener {
            var sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            // The share text comes from a string resource referenced by its raw numeric id rather
            // than an R constant.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(2131755329))
            // The chooser is titled with the app name and lets the user pick any app that accepts
            // plain text.
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.app_name))
            startActivity(shareIntent)
        }
        findViewById<MenuItemView>(R.id.menu_term).setIcon(R.mipmap.ic_menu_term)
        findViewById<MenuItemView>(R.id.menu_term).setTitle(getString(R.string.term_of_service))
        findViewById<MenuItemView>(R.id.menu_term).setOnClickListener {
            // TermsAty receives the page title and body as strings resolved here from resources.
            TermsAty.startPage(this, getString(R.string.t_of_s), getString(R.string.term_content))
        }
        findViewById<MenuItemView>(R.id.menu_privacy).setIcon(R.mipmap.ic_menu_privacy)
        findViewById<MenuItemView>(R.id.menu_privacy).setTitle(getString(R.string.privacy))
        findViewById<MenuItemView>(R.id.menu_privacy).setOnClickListener {
            TermsAty.startPage(this, getString(R.string.privacy_policy), getString(R.string.privacy_content))
        }
    }

    fun rateUs(view: View) {

    }

    fun share(view: View) {

    }

    fun openTerm(view: View) {

    }

    fun openPrivacy(view: View) {

    }

    fun back(view: View) {
        finish()
    }
}
