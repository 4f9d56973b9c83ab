/*
 * Gson-mapped ad configuration: JSON keys map onto total click and show counts and optional
 * content, plus a rate starting at 100.
 */
package com.master.core.ad

import com.google.gson.annotations.SerializedName

data class ADConfigs(
    @SerializedName("lamprophony")
    var allclicktimes: Int,
    @SerializedName("zabernism")
    var allshowtimes: Int,
    @SerializedName("rastaquouere")
    var content: Content?
) {
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it.
     */
    var rate = 100

    override fun toString(): String {
        return "rate:${rate} allshowtimes:$allshowtimes allclicktimes:$allclicktimes  $content"
    }
}
