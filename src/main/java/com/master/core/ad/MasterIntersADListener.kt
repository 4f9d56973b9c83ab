/*
 * Adds a show callback carrying an ADManager.InsertADManager; the one-argument version does
 * nothing.
 */
package com.master.core.ad

interface MasterIntersADListener<ADS>: MasterADListener<ADS> {
    fun onADCanShow(ad: ADS, insertADManager: ADManager.InsertADManager)
    override fun onADCanShow(ad: ADS) { }
}
