/*
 * Ad networks a source can name, each with its lowercase value.
 */
package com.master.core.ad

enum class ADPlatform(val value: String) {
    BIGO("bigo"),
    ADMOB("admob")
}
