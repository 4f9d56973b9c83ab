/*
 * A singleton no-op callback that does nothing when invoked.
 */
package com.master.core.ad

internal object EmptyPreloadCallback : () -> Unit {
    override fun invoke() {
    }
}
