/*
 * Open Application subclass with no behaviour of its own; subclasses add it.
 */
package com.master.core

import android.app.Application

open class MyApplication:Application()
