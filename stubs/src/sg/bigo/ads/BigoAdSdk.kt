// Stand-in for the ad service's SDK entry point (sg.bigo.ads.BigoAdSdk), which cannot be had here:
// initialize keeps the app context for the stand-in ads and reports that it is ready.
package sg.bigo.ads

import android.content.Context
import sg.bigo.ads.api.AdConfig

object BigoAdSdk {
    internal lateinit var context: Context

    fun interface InitListener {
        fun onInitialized()
    }

    fun initialize(context: Context, config: AdConfig, listener: InitListener?) {
        this.context = context.applicationContext
        listener?.onInitialized()
    }
}
