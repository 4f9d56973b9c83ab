package com.master.core.bean

/**
 * The API's forced-update notice: the version to update to and its change log.
 */
class UpdateInfo {
    /**
     * Filled from the d object of a status 31004 reply, as in
     * {"version":"2.0.0","log_en":"notes"}.
     */
    var version: String? = null
    var log_en: String? = null
}
