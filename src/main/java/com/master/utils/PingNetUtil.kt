/*
 * Pings a list of hosts with the system ping command, records each host's result on its Ping, and
 * passes the whole list to a callback. startPing stamps the start time that the final log uses,
 * then runICMP launches one coroutine per host through testPing, in batches of 25. Each host's
 * coroutine starts a ping process, attaches StreamReader to its output and error streams, and
 * polls the exit code. When every job has joined, the finished count and elapsed time are logged
 * and action runs on a background thread.
 */
package com.master.utils

import android.util.Log
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

object PingNetUtil {
    private var start = 0L
    private var needLog = true
    fun startPing(
        waitList: MutableList<Ping>, count: Int = 1, timeout: Int = 1,
        phaseAction: ((Ping) -> Unit)? = null,
        action: ((MutableList<Ping>) -> Unit)
    ) {
        start = System.currentTimeMillis()
        runICMP(waitList, count, timeout, phaseAction, action)
    }

    private fun runICMP(
        list: MutableList<Ping>,
        count: Int,
        timeout: Int,
        phaseAction: ((Ping) -> Unit)?,
        action: (MutableList<Ping>) -> Unit
    ) {
        GlobalScope.launch {
            val size = list.size
            // Batch count rounds up, so 60 hosts give 3 turns covering indices 0-24, 25-49 and
            // 50-59.
            val turn = Math.ceil((size / 25.0)).toInt()
            val jobList = arrayListOf<Job>()
            for (i in 0 until turn) {
                // subList is a view of list, so list must not change size while the batches run.
                val turnList = list.subList(25 * i, Math.min(size, 25 * i + 25))
                for (ping in turnList) {
                    jobList.add(testPing(this, count, timeout, phaseAction, ping))
                }
                // Blocks this coroutine's thread for 500 ms to give the batch a head start before
                // it is checked.
                Observable.just(1)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe()
                // Only this batch is checked here.
                val allFinish = turnList.all { return@all it.isFinish }
                if (!allFinish) {
                    // With count 3 this waits another 2500 ms, so a slow batch gets about count
                    // seconds in all before cancelling. The cancel loop walks every job added so
                    // far, including jobs from earlier batches.
                    Observable.just(1)
                        .delay((count * 1000L - 500L), TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .blockingSubscribe()
                    for (job in jobList) {
                        job.cancel()
                    }
                }
            }
            // Cancelled jobs that already run still finish their ping, so the report waits for
            // them all.
            jobList.joinAll()
            // successCount counts the hosts whose isFinish is true at the end.
            if (needLog) {
                var successCount = 0
                val sb = StringBuilder()
                for (ping in list) {
                    if (ping.isFinish) {
                        successCount++
                    }
                }
                sb.append("Ping Total Size: ${list.size} successList Size:${successCount}")
                sb.append("总耗时: ${System.currentTimeMillis() - start}\n")
                loggeri("ICMP结果成功 ${sb} \n")
            }
            action(list)
        }
    }

    private fun testPing(
        coroutineScope: CoroutineScope, count: Int, timeout: Int,
        phaseAction: ((Ping) -> Unit)?, pingVo: Ping
    ): Job {
        // Each host runs on Dispatchers.IO, so ping processes in a batch run side by side.
        return coroutineScope.launch(Dispatchers.IO) {
            val ip = pingVo.address
            // Addresses equal to "0" or with no dot are skipped, and their Ping is left untouched.
            if (!ip.equals("0") && ip.contains(".")) {
                // If exec fails, the job ends without setting accessibility.
                var process = testPing(ip, count, timeout) ?: return@launch
                val errorReader = StreamReader(process.errorStream, "ERROR:$ip", pingVo)
                val inputReader = StreamReader(process.inputStream, "OUTPUT:$ip", pingVo)
                errorReader.start()
                // Only the output stream gets the callback, and it fires only after an average
                // time is parsed.
                inputReader.start(pingAction@{
                    if (needLog) {
                        loggeri("Result-ICMP ${it.address} ${it.tms}\n")
                    }
                    phaseAction?.invoke(it)
                })

                // Each retry adds 50 to waitTime but sleeps about 30 ms, so count 2 allows 40
                // tries.
                val timeoutMillis = count * 1000
                var waitTime = 0L
                var success = false
                while (waitTime < timeoutMillis) {
                    try {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running, which drives the retry branch.
                        val exitValue = process.exitValue()
                        success = (exitValue == 0)
                        // Accessibility is set only when the process exits within the polling
                        // budget.
                        pingVo.setAccessible(success)
                        break
                    } catch (e: IllegalThreadStateException) {
                        waitTime += 50
                        Observable.just(1)
                            .delay(30, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .blockingSubscribe()
                    }
                }
            }
        }
    }

    /**
     * -c sets the number of packets and -w sets the overall deadline in seconds. Returns null when
     * exec throws IOException.
     */
    fun testPing(ip: String, count: Int, timeout: Int): Process? {
        val runtime = Runtime.getRuntime()
        val cmd = "ping -c $count -w $timeout $ip"

        try {
            return runtime.exec(cmd)
        } catch (e: IOException) {
        }
        return null
    }

    private fun loggeri(s: String) {
        if (needLog) Log.i("testPing", s)
    }
}
