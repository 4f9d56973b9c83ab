/*
 * A singleton no-op callback; invoking it has no effect.
 */
package com.master.core.ad

internal object EmptyInsertCallback : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
