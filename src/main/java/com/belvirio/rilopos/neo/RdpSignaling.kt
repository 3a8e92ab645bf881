/*
 * Keeps a signaling channel to a room over plain HTTP, acting as the host. After start(), a daemon
 * thread holds one server-sent-events stream open, reconnects whenever it ends, and hands each
 * JSON "message" event to onMessage. send() posts JSON to the server one request at a time on a
 * single-thread executor. The running flag and the current connection are shared across threads,
 * so stop() can end both the stream loop and pending sends.
 */
package com.belvirio.rilopos.neo

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Canal de signaling en clients HTTP : la réception tient une [HttpURLConnection] ouverte en
 * flux SSE, l'émission s'exécute une à une sur un exécuteur dédié (jamais de socket en parallèle).
 */
class RdpSignaling(
    signalingUrl: String,
    /** Code de salle. */
    private val room: String,
    private val onMessage: (JSONObject) -> Unit,
    /** Appelé quand le serveur reste injoignable après plusieurs tentatives. */
    private val onJoinFailed: (reason: String) -> Unit,
) {
    /** URL sans slash final et sans schéma de socket : le signaling n'existe qu'en HTTP. */
    private val base: String = normalize(signalingUrl)

    /**
     * Read by the SSE thread, the send thread and callers. Clearing it ends the read loop, the
     * reconnect loop and any further send() calls.
     */
    @Volatile private var running = false
    /**
     * The SSE connection now open. It is kept here so stop(), on another thread, can disconnect it
     * and unblock a readLine() that is waiting.
     */
    @Volatile private var connection: HttpURLConnection? = null

    /** Émissions sérialisées. */
    private val sender: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "rdp-signal-send") }

    fun start() {
        running = true
        thread(name = "rdp-signal-sse", isDaemon = true) { loop() }
    }

    fun stop() {
        running = false
        // Disconnecting makes the blocked read throw. loop() catches it, logs nothing because
        // running is already false, and returns.
        runCatching { connection?.disconnect() }
        // Interrupts a POST in progress and drops any that are still queued. The executor cannot
        // be restarted after this.
        sender.shutdownNow()
    }

    /** POST `/send`. Un échec n'est que journalisé. */
    fun send(obj: JSONObject) {
        if (!running) return
        // The JSON is serialized on the caller's thread, so changing obj afterwards does not
        // change what is sent.
        val body = obj.toString().toByteArray(Charsets.UTF_8)
        // Catches the RejectedExecutionException that execute() throws once stop() has shut the
        // executor down.
        runCatching {
            sender.execute {
                try {
                    val conn = URL(endpoint("send")).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 10_000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body) }
                    val status = conn.responseCode
                    if (status != HttpURLConnection.HTTP_OK) Log.w(TAG, "send HTTP $status")
                    conn.disconnect()
                } catch (e: Throwable) {
                    Log.w(TAG, "send failed: ${e.message}")
                }
            }
        }
    }

    private fun endpoint(path: String): String =
        "$base/$path?room=${URLEncoder.encode(room, "UTF-8")}&role=host"

    private fun loop() {
        var failures = 0
        while (running) {
            val joined = try {
                readStream()
            } catch (e: Throwable) {
                if (running) Log.w(TAG, "SSE: ${e.message}")
                false
            }
            if (!running) return
            // A stream that ended without a "joined" message counts as a failure, just like an
            // exception or a non-200 status.
            failures = if (joined) 0 else failures + 1
            // Fires only on the fifth consecutive failure, so once per streak. Retries go on
            // afterwards, and a later join resets the count.
            if (failures == 5) onJoinFailed("signaling_unreachable")
            // Waits 3 s before every reconnect, including after a stream that closed normally.
            Thread.sleep(3_000)
        }
    }

    /**
     * Lit un flux SSE jusqu'à sa fermeture. `true` si le client était bien admis dans la salle.
     *
     * Les gardes `running` sont vérifiés à chaque ligne.
     */
    private fun readStream(): Boolean {
        val conn = URL(endpoint("sse")).openConnection() as HttpURLConnection
        connection = conn
        conn.connectTimeout = 15_000
        // If no line arrives for 30 s, not even a ":" keep-alive, readLine() throws and loop()
        // opens a new stream.
        conn.readTimeout = 30_000
        conn.setRequestProperty("Accept", "text/event-stream")
        conn.setRequestProperty("Cache-Control", "no-cache")

        val status = conn.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            Log.w(TAG, "SSE HTTP $status")
            conn.disconnect()
            return false
        }
        var joined = false
        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
            var event = "message"
            val data = StringBuilder()
            while (running) {
                val line = reader.readLine() ?: break
                when {
                    // A blank line ends one SSE event. Only events of type "message" are parsed.
                    // Then the type and the data buffer are reset for the next event.
                    line.isEmpty() -> {
                        if (event == "message" && data.isNotEmpty()) {
                            // Data that is not valid JSON is dropped silently.
                            val msg = runCatching { JSONObject(data.toString()) }.getOrNull()
                            if (msg != null) {
                                if (msg.optString("type") == "joined") joined = true
                                onMessage(msg)
                            }
                        }
                        event = "message"
                        data.setLength(0)
                    }
                    line.startsWith(":") -> Unit // keep-alive
                    // Lines such as "id:" or "retry:" match no branch and are ignored.
                    line.startsWith("event:") -> event = line.substring(6).trim()
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        // Strips one optional space after "data:". Several data lines join with
                        // '\n': "data: {" followed by "data: }" gives "{\n}".
                        data.append(line.substring(5).removePrefix(" "))
                    }
                }
            }
        }
        conn.disconnect()
        return joined
    }

    companion object {
        private const val TAG = "RiLoRDP"

        /**
         * Accepte une URL `wss://…`, `ws://…`, `https://…` ou sans schéma et rend une base HTTP
         * (`wss://` → `https://`, `ws://` → `http://`, sans schéma → `https://`).
         */
        fun normalize(input: String): String {
            var u = input.trim().trimEnd('/')
            if (u.startsWith("wss://")) u = "https://" + u.substring("wss://".length)
            if (u.startsWith("ws://")) u = "http://" + u.substring("ws://".length)
            if ("://" !in u) u = "https://$u"
            return u
        }
    }
}
