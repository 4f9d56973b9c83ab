/*
 * Handles a fetched ad configuration. On success with a non-null value it passes the value to
 * ADManager and stores it as JSON in DataStore.adCacheConfig. Otherwise it logs the failure and
 * posts an adminad_failed event.
 */
package com.master.core.ad

import com.github.shadowsocks.preference.DataStore
import com.google.gson.Gson
import com.master.core.event.Event
import com.master.core.log.L

internal object AdConfigCallback : (Boolean, ADConfigs? ) -> Unit {
    override fun invoke(success: Boolean, value: ADConfigs?) {
        if (success && value != null) {
            ADManager.setAdConfigs(value)
            DataStore.adCacheConfig = Gson().toJson(value)
            L.e("AD", "[AD] AD Config $value  CACHE -> ${DataStore.adCacheConfig}")
        } else {
            L.e("AD", "[AD] AD Config failed")
            Event.post("adminad_failed")
        }
    }

}
