/*
 * Gives every model a handler on the main looper for posting callbacks.
 */
package com.master.core

import android.os.Handler
import android.os.Looper

abstract class BaseModel {

    val mHandler = Handler(Looper.getMainLooper())

}
