// Replacement for the app's own API (OkHttpUtils.BASE_URL), which cannot be had here. It serves, on
// loopback, the endpoints CoreModel reads, each answer computed from api-data.json and the request,
// in the reply coding OkHttpUtils.NormalCallBack reads back. start() points the app at it through
// the master.api.url system property, which OkHttpUtils reads.
package com.master.host

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

object ApiServer {
    private const val URL_PROPERTY = "master.api.url"

    /**
     * Starts the server once per JVM and returns its address.
     */
    @Synchronized
    fun start(): String {
        System.getProperty(URL_PROPERTY)?.let { return it }
        val data = InputStreamReader(ApiServer::class.java.getResourceAsStream("/api-data.json")!!, Charsets.UTF_8)
            .use { JsonParser.parseReader(it).asJsonObject }
        val loopback = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/") { exchange ->
            try {
                respond(exchange, data)
            } finally {
                exchange.close()
            }
        }
        server.start()
        val url = "http://${loopback.hostAddress}:${server.address.port}"
        System.setProperty(URL_PROPERTY, url)
        return url
    }

    private fun respond(exchange: HttpExchange, data: JsonObject) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val device = exchange.requestHeaders.getFirst("di") ?: ""
        val version = exchange.requestHeaders.getFirst("va") ?: query["va"] ?: ""
        val minVersion = data["minVersion"].asString
        val groups = data["groups"].asJsonArray.map { it.asJsonObject }
        val reply = when {
            data["banned"].asJsonArray.any { it.asString == device } -> reply(31070, JsonNull.INSTANCE)
            isBelow(version, minVersion) -> reply(31004, JsonObject().apply {
                addProperty("version", minVersion)
                add("log_en", data["updateLog"])
            })
            exchange.requestURI.path == "/api/m1/serveurs/" -> reply(0, JsonArray().apply {
                groups.forEach { group -> add(groupRow(group)) }
            })
            exchange.requestURI.path == "/api/m1/choix/" -> {
                val item = groups.flatMap { it["items"].asJsonArray }
                    .map { it.asJsonObject }.firstOrNull { it["iId"].asString == query["n_i"] }
                if (item == null) reply(1, JsonNull.INSTANCE, "unknown server") else reply(0, connection(item))
            }
            exchange.requestURI.path == "/api/m1/intelligent/" -> reply(0, JsonArray().apply {
                groups.filter { it["isFree"].asInt == 0 }.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }
                    .sortedByDescending { it["iRank"].asInt }.forEach { add(connection(it)) }
            })
            exchange.requestURI.path == "/api/m1/bc/" -> reply(0, data["adConfig"])
            else -> null
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = encode(JsonObject().apply { addProperty("content", reply.toString()) }.toString())
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun reply(status: Int, d: JsonElement, info: String = "") = JsonObject().apply {
        addProperty("status", status)
        addProperty("info", info)
        add("d", d)
    }

    /** [iconName, gpName, gID, gRank, items, isFree], each item [iconName, iName, iId, iRank, [addresses]]. */
    private fun groupRow(group: JsonObject) = JsonArray().apply {
        add(group["iconName"]); add(group["gpName"]); add(group["gID"]); add(group["gRank"])
        add(JsonArray().apply {
            group["items"].asJsonArray.map { it.asJsonObject }.forEach { item ->
                add(JsonArray().apply {
                    add(item["iconName"]); add(item["iName"]); add(item["iId"]); add(item["iRank"]); add(item["addresses"])
                })
            }
        })
        add(group["isFree"])
    }

    private fun connection(item: JsonObject) = JsonObject().apply {
        add("ip", item["addresses"].asJsonArray[0])
        add("net", item["iName"])
        add("charge", item["charge"])
        add("compte", item["compte"])
        add("net_id", item["iId"])
    }

    private fun isBelow(version: String, minVersion: String): Boolean {
        val have = version.split(".").map { it.toIntOrNull() ?: 0 }
        val need = minVersion.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(have.size, need.size)) {
            val diff = have.getOrElse(i) { 0 } - need.getOrElse(i) { 0 }
            if (diff != 0) return diff < 0
        }
        return false
    }

    /** Swaps each byte in 11..126 with its pair (odd one up, even one down), then Base64. */
    internal fun encode(json: String): ByteArray {
        val swapped = json.toByteArray(Charsets.UTF_8).map {
            val b = it.toInt() and 0xff
            if (b in 11..126) (if (b % 2 == 1) b + 1 else b - 1).toByte() else it
        }.toByteArray()
        return Base64.getEncoder().encode(swapped)
    }
}
