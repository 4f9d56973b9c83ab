/*
 * A Dialog using the AppCompat dialog theme, whose content view is set from fragment_normal_dialog
 * during construction. Callers then call settleContent to fill the title, subtitle and action
 * button, and to wire the close icon and button clicks.
 */
package com.master.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.master.R

class NormalDialog : Dialog {

    constructor(context: Context) : super(context, R.style.Theme_AppCompat_Dialog)

    init {
        setContentView(R.layout.fragment_normal_dialog)
        initView()
    }

    /**
     * A non-null title is shown in the title view.
     */
    fun settleContent(title: String? = null,
                      subtitle: String?, btnContent: String,
                      onClick: (dialog: NormalDialog) -> Unit) {
        // When title is null, the title view's visibility and text are left unchanged.
        title?.let {
            findViewById<LysTextView>(R.id.dialog_title).visibility = View.VISIBLE
            findViewById<LysTextView>(R.id.dialog_title).text = it
        }

        // The close icon always dismisses the dialog, independent of the onClick callback.
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        findViewById<LysTextView>(R.id.dialog_subtitle).text = subtitle
        findViewById<LysTextView>(R.id.dialog_action).apply {
            text = btnContent
            setOnClickListener {
                // The action button does not dismiss the dialog itself; the callback receives the
                // dialog so it can dismiss it.
                onClick(this@NormalDialog)
            }
        }

    }

    fun initView() {

    }

}
