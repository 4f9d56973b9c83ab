/*
 * Shows a dialog that sends the user to the app's Google Play listing. init sets the content view
 * and wires the buttons, so settleView can fill the title and subtitle any time after
 * construction. When isForce is true, the close button is hidden and the dialog cannot be
 * cancelled.
 */
package com.master.core

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.github.shadowsocks.Core
import com.master.R
import com.master.ui.LysTextView

class UpdateDialog(context: Context,var isForce:Boolean): Dialog(context, 2131821333) {


    init {
        setContentView(2131493058)

        initView()
    }

    fun settleView(title:String,subTitle:String){

        findViewById<LysTextView>(R.id.up_title).text = title
        findViewById<LysTextView>(R.id.up_subtitle).text = subTitle

    }

    /**
     * isForce is read only here, during construction, so changing it later does not change the
     * close button or cancelability.
     */
    fun initView(){

        if (!isForce){
            findViewById<ImageView>(R.id.close).setOnClickListener {
                dismiss()
            }
        }else{
            findViewById<ImageView>(R.id.close).visibility = View.GONE
            setCancelable(false)
        }

        findViewById<LysTextView>(R.id.up_action).setOnClickListener {

            // First tries the Play Store app by setting its package; if that start throws, the
            // catch sends the same link with no package so any app that handles it can open it.
            // NEW_TASK lets the start succeed even when Core.app is not an Activity context.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.master.fast.unblock.super.proxy"))
                intent.setPackage("com.android.vending")
                Core.app.startActivity(intent)

            }catch (e:Exception){
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.master.fast.unblock.super.proxy"))
                Core.app.startActivity(intent)
            }

        }

    }

}
