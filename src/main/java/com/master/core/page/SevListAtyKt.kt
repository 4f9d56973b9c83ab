/*
 * Looks up a drawable resource id by its name at runtime and falls back to R.drawable.flag_tiger
 * when getIdentifier finds none and returns 0.
 */
@file:JvmName("SevListAtyKt")

package com.master.core.page

import com.github.shadowsocks.Core
import com.master.R

fun getCityResIdByName(iconName: String): Int {
    val icon =
        Core.app.resources.getIdentifier(iconName, "drawable", Core.app.packageName)
    if (icon == 0) return R.drawable.flag_tiger
    return icon
}
