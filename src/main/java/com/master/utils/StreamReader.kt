/*
 * Reads one process stream to its end on a GlobalScope coroutine. When it reaches the ping summary
 * line, it stores the whole-millisecond average round trip in the Ping's tms and calls the
 * optional callback. The stream is closed afterwards.
 */
package com.master.utils

import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StreamReader(inputStream: InputStream?, type: String, ping: Ping) {
    private var type = ""
    private var inputStream: InputStream? =null
    private var needLog = false
    private var pingEntity:Ping

    init{
        this.type = type
        this.inputStream = inputStream
        pingEntity= ping
    }

    /**
     * Returns at once, and reading continues in the background.
     */
    fun start(function: ((Ping) -> Unit)? = null) {
        GlobalScope.launch { run(function) }
    }

    fun run(function: ((Ping) -> Unit)?) {
        val string = StringBuffer()
        if (needLog) string.append("StreamReader $type::\n")
        var bufferedReader: BufferedReader? = null

        try {
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while ((bufferedReader.readLine().also { line = it }) != null) {
                // For "rtt min/avg/max/mdev = 10.123/12.456/15.789/1.234 ms", the search from
                // index 20 skips the label's slashes and finds the slash at 29. The text from 30
                // up to the next dot is "12".
                if (line?.contains("avg") == true) {
                    val index = line!!.indexOf("/", 20)
                    val tms = line!!.substring(index + 1, line!!.indexOf(".", index))

                    // Only digit-only text updates tms, and only then does the callback fire.
                    if (TextUtils.isDigitsOnly(tms)) {
                        pingEntity?.tms = tms.toLong()
                        function?.invoke(pingEntity)
                    }
                }
                // Lines are collected only for the debug log in finally.
                string.append(line).append("\n")

            }

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (needLog) Log.d("testIog", string.toString())

            // Closes the stream after reading ends, whether the loop finished normally or hit an
            // IOException.
            try {
                if (inputStream != null) {
                    inputStream!!.close()
                }
                if (bufferedReader != null) {
                    bufferedReader.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
