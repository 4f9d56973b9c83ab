/*
 * Describes one configured ad unit as Gson maps it from JSON: its ID, on/off switch, expiry time,
 * platform, rank, type and optional display settings.
 */
package com.master.core.ad

import com.google.gson.annotations.SerializedName

data class AdSource(

        @SerializedName(value = "pulveratricious")
        var ID   : String,

        @SerializedName(value = "widdiful")
        var ON   : Boolean,

        @SerializedName(value = "erinaceous")
        var expiretime: Int,

        @SerializedName(value = "nihilarian")
        var platform: String = "admob",

        @SerializedName(value = "scopperloit")
        var rank : Int,

        @SerializedName(value = "floccinaucinihilipilification")
        var type: String,

        @SerializedName(value = "more_settings")
        var moreSettings: ADSetting?
) {
    /**
     * Logs only ID, ON and rank; expiry, platform, type and settings are left out of the text.
     */
    override fun toString(): String {
        return "ID->${ID} " +
                "ON->${ON} " +
                "Rank->${rank} " +
                "\n"
    }
}
