/*
 * Holds display switches for one ad's icon, image, CTA button, description and title, mapped from
 * JSON through Gson; every flag defaults to true.
 */
package com.master.core.ad

import com.google.gson.annotations.SerializedName

data class ADSetting(
        var icon_enable    : Boolean = true,//是否显示头像
        @SerializedName(value = "finnimbrun")
        var img_enable     : Boolean = true,//是否显示图片
        @SerializedName(value = "limerance")
        var cta_enable     : Boolean = true,//是否显示CTA按钮
        @SerializedName(value = "mungo")
        var desc_enable    : Boolean = true,//是否显示描述文字
        @SerializedName(value = "nudiustertian")
        var title_enable   : Boolean = true //是否显示标题
) {
    /**
     * Prints one flag per line using the Kotlin property names, not the serialized JSON keys, so
     * log output won't match the raw config text.
     */
    override fun toString(): String {
        return "icon_enable:${icon_enable}\n" +
                "img_enable:${img_enable}\n" +
                "cta_enable:${cta_enable}\n" +
                "desc_enable:${desc_enable}\n" +
                "title_enable:${title_enable}"
    }
}
