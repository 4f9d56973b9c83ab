/*
 * Holds one address's measured time tms for a node, with 999999 as the not-yet-measured value that
 * isFinish tests against. Equality and hashCode cover all three fields, so a Ping's hash changes
 * when tms is updated.
 */
package com.master.utils

class Ping(val address : String,var tms: Long=999999,val nodeId:Long) {

    val isFinish:Boolean
        get() = tms != 999999L

    override fun toString(): String {
        return "address $address tms:${tms} nid:$nodeId"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Ping) return false

        if (address != other.address) return false
        if (tms != other.tms) return false
        if (nodeId != other.nodeId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + tms.hashCode()
        result = 31 * result + nodeId.hashCode()
        return result
    }

    fun setAccessible(accessible: Boolean) {}
}
