/*
 * Checks four app utilities directly: ListConvert's string round trip, how StreamReader turns ping
 * output into a Ping's tms, when PingNetUtil.startPing calls back, and LYSLiveData's non-sticky
 * observers.
 */
package com.master

import com.master.core.dao.ListConvert
import com.master.host.runMainLooper
import com.master.utils.LYSLiveData
import com.master.utils.Ping
import com.master.utils.PingNetUtil
import com.master.utils.StreamReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilRulesTest : AppTest() {

    @Test
    fun listConvertRoundTripsAndStoresNoListAsEmpty() {
        val convert = ListConvert()
        val addresses = listOf("127.0.0.4", "127.0.0.5")

        assertEquals(addresses, convert.revertData(convert.convertData(addresses)))
        // A null list is stored as the empty string, and the empty string reads back as null
        // rather than as an empty list.
        assertEquals("", convert.convertData(null))
        assertNull(convert.revertData(""))
    }

    @Test
    fun pingOutputGivesTheWholeMillisecondsOfTheAverage() {
        fun read(output: String): Long? {
            var reported: Long? = null
            StreamReader(output.byteInputStream(), "OUTPUT", Ping("127.0.0.2", nodeId = 1)).run { reported = it.tms }
            return reported
        }

        // The rtt line's average, 12.345 ms, is reported as 12 whole milliseconds.
        assertEquals(12L, read("64 bytes from 127.0.0.2: icmp_seq=1 ttl=64 time=12.3 ms\nrtt min/avg/max/mdev = 0.045/12.345/20.000/1.000 ms\n"))
        // A negative average leaves tms null.
        assertNull(read("rtt min/avg/max/mdev = 0.045/-1.345/20.000/1.000 ms\n"))
    }

    @Test
    fun startPingReportsOnceEveryPingHasFinished() {
        val pings = mutableListOf(Ping("127.0.0.2", nodeId = 1), Ping("127.0.0.3", nodeId = 2))
        var finishedWhenReported: Int? = null
        PingNetUtil.startPing(pings, count = 2) { finishedWhenReported = it.count { ping -> ping.isFinish } }

        assertTrue(runMainLooper { finishedWhenReported != null })
        // Two finished pings when the callback fires means it waits for both, not just the first.
        assertEquals(2, finishedWhenReported)
    }

    @Test
    fun nonStickyObserversGetOnlyLaterValues() {
        val data = LYSLiveData("old")
        val seen = ArrayList<String>()
        // With false the observer is not sticky, so the value "old", set before it registered,
        // never reaches it.
        data.observeForever({ seen += it }, false)
        data.value = "new"

        assertEquals(listOf("new"), seen)
    }
}
