package com.master.core.ad

/**
 * Each load outcome has its own callback; onADCanShow passes the ad that can be shown.
 */
interface MasterADListener<ADS> {
    fun onADCanShow(ad: ADS)
    fun onADLoadFailed()
    fun onADLoadTimeOut()
    fun onADInterrupt()
    fun onADLimit()
    fun onAdClose()
}
