/*
 * Gson-mapped ad slot data: a nullable list of ad sources plus show and click times, with toString
 * for logging.
 */
package com.master.core.ad

import com.google.gson.annotations.SerializedName

data class ADInfo(
    @SerializedName("mesonoxian")
    var ad_sources: List<AdSource>?,
    @SerializedName("tyrotoxism")
    val clicktime: Int,
    @SerializedName("inaniloquent")
    val showtime: Int
) {
    override fun toString(): String {
        return "showtime:$showtime clicktime:$clicktime ad_sources -> $ad_sources"
    }
}
