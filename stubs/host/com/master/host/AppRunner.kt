// Host part of the Robolectric runs (tests and the start command): a runner that starts the API
// replacement before the app starts, and a loop that runs the main looper in step with real time,
// as a phone's would, while the app's OkHttp, Rx and coroutine threads work.
package com.master.host

import android.os.Looper
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        ApiServer.start()
    }
}

/**
 * Runs the main looper until [done] holds or [timeoutMs] of real time have passed; returns [done].
 */
fun runMainLooper(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
