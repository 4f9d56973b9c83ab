package com.master.core.ad

/**
 * Each load outcome has its own callback; onADCanShow may pass a null ad.
 */
interface MasterADListener<ADS> {
    fun onADCanShow(ad: ADS?)
    fun onADLoadFailed()
    fun onADLoadTimeOut()
    fun onADInterrupt()
    fun onADLimit()
    fun onAdClose()
}
