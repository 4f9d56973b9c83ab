/*
 * Groups the ad-unit configuration for each app placement, such as loading, connect, disconnect,
 * result, native and banner slots, into one Gson-mapped object.
 */
package com.master.core.ad

import com.google.gson.annotations.SerializedName

data class Content (
        var loading_ads         : ADInfo?, //open
        var connect_ads         : ADInfo?,
        @SerializedName(value = "disconnect_ads")
        var disconnect_ads         : ADInfo?,
        var result_ads          : ADInfo?,
        var ms_tspeed_native_ads: ADInfo?, //native
        var ms_home_banner_ads  : ADInfo?, //banner
        var ms_serverlist_banner_ads : ADInfo
) {
    /**
     * Prints each slot on its own line; the labels open_ad and conn_ad differ from the property
     * names loading_ads and connect_ads.
     */
    override fun toString(): String {
        return "\n open_ad->${loading_ads} " +
                "\n conn_ad->${connect_ads} " +
                "\n disconnect_ads->${disconnect_ads} " +
                "\n result_ads->${result_ads}" +
                "\n ms_tspeed_native_ads->${ms_tspeed_native_ads}" +
                "\n ms_home_banner_ads->${ms_home_banner_ads}" +
                "\n ms_serverlist_banner_ads->${ms_serverlist_banner_ads}"
    }
}
