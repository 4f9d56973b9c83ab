/*
 * Sends error-level Timber logs under a tag while isLogEnable is true.
 */
package com.master.core.log

import timber.log.Timber

object L {
    fun e(tag:String="M.L", msg:String) {
        if (isLogEnable) Timber.tag(tag).e(msg)
    }

    @JvmField
    var isLogEnable: Boolean = true
}
