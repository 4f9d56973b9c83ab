/*
 * Base activity that fixes the creation order: onCreate inflates the layout id returned by
 * createView and then calls onCreateOver. onCreate is final, so subclasses hook in only through
 * onCreateOver. The class also tracks visibility between onStart and onStop and offers
 * activity-start helpers and a main-looper Handler.
 */
package com.master.core.page

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

abstract class BaseAty : FragmentActivity() {

    /**
     * True before onStart and after onStop, false while the activity is started.
     */
    var isCannotSee = true

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createView(savedInstanceState))
        onCreateOver(savedInstanceState)
    }

    override fun onStart() {
        isCannotSee = false
        super.onStart()
    }

    override fun onStop() {
        isCannotSee = true
        super.onStop()
    }

    abstract fun createView(savedInstanceState: Bundle?): Int

    open fun onCreateOver(savedInstanceState: Bundle?) {

    }

    fun <T : Activity> startAty(clazz: Class<T>) {
        startActivity(Intent(this, clazz))
    }

    fun <T : Activity> startAty(clazz: Class<T>, exts: Bundle) {
        val intent = Intent(this, clazz)
        intent.putExtras(exts)
        startActivity(intent)
    }

    val mHandler by lazy {
        Handler(
            Looper.getMainLooper()
        )
    }

}
