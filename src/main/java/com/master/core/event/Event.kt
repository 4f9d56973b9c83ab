/*
 * Sends named analytics events to Firebase Analytics and echoes each one to the debug log first;
 * one overload attaches no parameters, the other a single string parameter under secKey.
 */
package com.master.core.event

import android.os.Bundle

import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics
import com.master.core.log.L

object Event {
    fun post(key: String) {
        L.e("F_EVENT", "EVENT->$key")
        FirebaseAnalytics.getInstance(Core.app).logEvent(key, null)
    }

    fun post(key: String, secKey: String, secValue: String) {
        L.e("F_EVENT", "EVENT->$key sec->$secKey secValue->$secValue")
        FirebaseAnalytics.getInstance(Core.app).logEvent(key, Bundle().apply {
            putCharSequence(secKey, secValue)
            putString(secKey, secValue)
        })
    }
}
