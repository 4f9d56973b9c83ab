// Stand-in for the VPN engine's service connection (com.github.shadowsocks.aidl): connect registers
// the callback that Core's start and stop report service states to, on the main thread.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(@Suppress("UNUSED_PARAMETER") listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
    }

    fun connect(context: Context, callback: Callback) {
        Companion.callback = callback
        // In this stub onServiceConnected runs at once inside connect, while the real connection
        // hears of it only after the service binds.
        callback.onServiceConnected(object : IShadowsocksService {})
    }

    companion object {
        private var callback: Callback? = null
        private val handler = Handler(Looper.getMainLooper())

        internal fun report(state: BaseService.State) {
            handler.post { callback?.stateChanged(state, Core.currentProfile?.main?.name, null) }
        }
    }
}
