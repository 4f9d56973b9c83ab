/*
 * Shows short toasts from any thread using the Core.app context.
 */
package com.master.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.github.shadowsocks.Core

object UIUtils {

    fun showToast(text: String) {
        // Off the main thread, the toast is posted through the main-looper handler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post { Toast.makeText(Core.app, text, Toast.LENGTH_SHORT).show()}
        } else {
            Toast.makeText(Core.app, text, Toast.LENGTH_SHORT).show()
        }
    }
    // by lazy用于懒加载
    val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }
}
