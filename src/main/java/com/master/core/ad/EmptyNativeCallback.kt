/*
 * A singleton () -> Unit whose invoke does nothing.
 */
package com.master.core.ad

internal object EmptyNativeCallback : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
