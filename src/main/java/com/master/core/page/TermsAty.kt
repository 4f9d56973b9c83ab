/*
 * Shows a text page whose title and body come from the launching Intent's "title" and "content"
 * extras. startPage packs both strings into a Bundle and opens the page through the caller's
 * startAty.
 */
package com.master.core.page

import android.os.Bundle
import android.view.View

import com.master.R
import com.master.ui.LysTextView

class TermsAty : BaseAty() {
    override fun onCreateOver(savedInstanceState: Bundle?) {
        super.onCreateOver(savedInstanceState)
        // The same title text fills both the header and the subtitle view.
        findViewById<LysTextView>(R.id.terms_title_tv).setText(extraTitle)
        findViewById<LysTextView>(R.id.terms_subtitle).setText(extraTitle)
        findViewById<LysTextView>(R.id.terms_content).setText(content)
    }

    /**
     * Reads the extra on every access; a missing "title" gives an empty string, and content below
     * behaves the same way.
     */
    val extraTitle: String
        get() = intent.getStringExtra("title") ?: ""

    val content: String
        get() = intent.getStringExtra("content") ?: ""

    fun back(view: View) {
        finish()
    }

    override fun createView(savedInstanceState: Bundle?): Int {
        return R.layout.activity_sub_ter
    }

    companion object {
        fun startPage(context: BaseAty, title: String, content: String) {
            context.startAty(
                TermsAty::class.java,
                Bundle().apply {
                    putString("title", title)
                    putString("content", content)
                }
            )
        }
    }

}
