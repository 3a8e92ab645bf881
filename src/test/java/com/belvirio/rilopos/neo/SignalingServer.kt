package com.belvirio.rilopos.neo

import java.io.Closeable
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/** Runs the signaling stand-in of stubs/ for a test, and takes part in its rooms as a viewer. */
class SignalingServer : Closeable {
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("node", "stubs/signaling/server.js", "$port").inheritIO().start()

    init {
        eventually { Socket("127.0.0.1", port).close() }
    }

    /** Joins [room] as a viewer; what the other members send lands in the queue. */
    fun viewer(room: String): LinkedBlockingQueue<JSONObject> {
        val inbox = LinkedBlockingQueue<JSONObject>()
        val conn = URL("$url/sse?room=$room&role=viewer").openConnection()
        thread(isDaemon = true) {
            // The stream ends with the server.
            runCatching {
                conn.getInputStream().bufferedReader().forEachLine {
                    if (it.startsWith("data:")) inbox.add(JSONObject(it.substring(5)))
                }
            }
        }
        assert(inbox.next()?.optString("type") == "joined")
        return inbox
    }

    /** Sends [json] to the other members of [room], as a viewer. */
    fun post(room: String, json: JSONObject) {
        val conn = URL("$url/send?room=$room&role=viewer").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write(json.toString().toByteArray()) }
        check(conn.responseCode == 200)
    }

    override fun close() = process.destroy()
}

fun LinkedBlockingQueue<JSONObject>.next(seconds: Long = 10): JSONObject? = poll(seconds, TimeUnit.SECONDS)
