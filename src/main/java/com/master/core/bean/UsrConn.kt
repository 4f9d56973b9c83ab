/*
 * Carries one connection's ip, net, charge, net_id and Conn entries, whose last three strings
 * default to empty.
 */
package com.master.core.bean

data class UsrConn (
    val ip: String,
    val net: String,
    val charge: Float,

    val compte: List<Conn>,
    val net_id: Long
) {
    data class Conn(
        val p: Int,
        val s: String,
        val m: String,
        val s2: String = "",
        val domain: String = "",
        val md: String = ""
    )
}
