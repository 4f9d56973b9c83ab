package com.master.utils

import android.annotation.SuppressLint
import android.provider.Settings
import com.github.shadowsocks.Core

/**
 * Reads through Core.app, so Core.init must already have run; App.onCreate runs it first.
 */
object DeviceUtils {
    /**
     * The device's ANDROID_ID, or "" when it has none.
     */
    @SuppressLint("HardwareIds")
    fun getUniqueIdentifier(): String =
        Settings.Secure.getString(Core.app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
