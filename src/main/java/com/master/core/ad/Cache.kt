/*
 * Wraps a loaded ad of generic type with its ID, platform, ad type and load flags.
 */
package com.master.core.ad

class Cache<T>(
        var ad         : T,
        var id         : String,
        var platform   : ADPlatform,
        var adType     : Int,
        var isNewCreate: Boolean = true
) {
    var isInLoad = false
    var settings: ADSetting? = null
}
