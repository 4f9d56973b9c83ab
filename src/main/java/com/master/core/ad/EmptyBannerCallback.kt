/*
 * A singleton () -> Unit that does nothing when invoked.
 */
package com.master.core.ad

internal object EmptyBannerCallback : () -> Unit {
    override fun invoke() {
    }

}
