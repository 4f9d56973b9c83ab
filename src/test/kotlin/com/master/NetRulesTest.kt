/*
 * Tests how OkHttpUtils decodes replies and routes them by status, using a client whose
 * interceptor answers every request without a network. answerWithContent wraps a JSON reply in a
 * content field and encodes it as the test API server does. get runs one GET and returns either
 * the decoded JSON or the error code. The last test checks that connecting to an unknown server
 * sends the state back to idle.
 */
package com.master

import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.master.core.CoreModel
import com.master.core.VpnServerManager
import com.master.core.bean.ServerList
import com.master.core.bean.UpdateInfo
import com.master.core.page.MenuAty
import com.master.host.ApiServer
import com.master.host.runMainLooper
import com.master.net.ErrorCode
import com.master.net.OkHttpUtils
import com.master.utils.LiveDataEventBus
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetRulesTest : AppTest() {

    /** Every request the app makes gets [body] back. */
    private fun answerWith(body: ByteArray) {
        // Replacing the shared client gives every later request in this test the same canned 200
        // reply.
        OkHttpUtils.client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body.toResponseBody()).build()
        }.build()
    }

    private fun answerWithContent(content: String) =
        answerWith(ApiServer.encode(JsonObject().apply { addProperty("content", content) }.toString()))

    private fun get(): Pair<String?, ErrorCode?> {
        // The callback sets the pair, and it is read only after the looper has run until the pair
        // is non-null.
        val result = AtomicReference<Pair<String?, ErrorCode?>>()
        OkHttpUtils.normalGet("/api/m1/bc/", object : OkHttpUtils.NormalCallBack() {
            override fun onSuccess(json: String) = result.set(json to null)
            override fun onFailed(code: ErrorCode) = result.set(null to code)
        })
        runMainLooper { result.get() != null }
        return result.get()
    }

    @Test
    fun repliesAreDecodedAndRoutedByStatus() {
        val owner = launch(MenuAty::class.java)
        val updates = ArrayList<UpdateInfo>()
        val bans = ArrayList<Any>()
        LiveDataEventBus.register(owner, Observer<UpdateInfo> { updates += it }, 1)
        LiveDataEventBus.register(owner, Observer<Any> { bans += it }, 2)

        // Status 0 must return the decoded JSON unchanged, including a non-ASCII letter, a newline
        // escape and braces inside a string.
        val ok = """{"status":0,"info":"","d":{"name":"Zürich ~\n{}"}}"""
        answerWithContent(ok)
        assertEquals(ok to null, get())

        // Status 31004 fails with Update and posts the reply's d object on channel 1 as an
        // UpdateInfo.
        answerWithContent("""{"status":31004,"info":"","d":{"version":"2.0.0","log_en":"notes"}}""")
        assertEquals(null to ErrorCode.Update, get())
        assertTrue(runMainLooper { updates.isNotEmpty() })
        assertEquals("2.0.0", updates.single().version)

        // Status 31070 fails with BAN and posts on channel 2.
        answerWithContent("""{"status":31070,"info":"","d":null}""")
        assertEquals(null to ErrorCode.BAN, get())
        assertTrue(runMainLooper { bans.isNotEmpty() })

        // An unknown status and a body that is not an encoded reply both give UnKnown.
        answerWithContent("""{"status":7,"info":"","d":null}""")
        assertEquals(null to ErrorCode.UnKnown, get())
        answerWith("not a reply".toByteArray())
        assertEquals(null to ErrorCode.UnKnown, get())
        // After a wait each channel still holds exactly one value, so the later failing replies
        // posted nothing.
        runMainLooper(200)
        assertEquals(listOf(1, 1), listOf(updates.size, bans.size))
    }

    @Test
    fun brokenServerListReportsWhatItParsedAndKeepsTheStoredList() {
        fetchServerList()
        // The second entry is missing fields. The callback reports failure with only Good parsed,
        // and the list stored by the first fetch stays.
        answerWithContent("""{"status":0,"info":"","d":[["flag_tiger","Good",7,1,[],0],["flag_tiger","Broken"]]}""")
        val result = AtomicReference<Pair<Boolean, List<ServerList>?>>()

        CoreModel.getServerList { success, list -> result.set(success to list) }

        assertTrue(runMainLooper { result.get() != null })
        assertEquals(false, result.get().first)
        assertEquals(listOf("Good"), result.get().second!!.map { it.gpName })
        assertEquals(setOf("Loopback East", "Loopback West"), CoreModel.getServListFromDao()!!.map { it.gpName }.toSet())
    }

    @Test
    fun unknownServerSendsTheStateBackToIdle() {
        // ID 999 is not in the list. The state goes to connecting at once, then back to 0, and a
        // failed-connect event is logged.
        VpnServerManager.postConn("999")
        assertTrue(VpnServerManager.isConnecting())

        assertTrue(runMainLooper { VpnServerManager.vpnConnState.value!!.connState == 0 })
        assertTrue(events().contains("EVENT->ms_connect_failed"))
    }
}
