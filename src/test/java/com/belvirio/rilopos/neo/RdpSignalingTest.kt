/*
 * Runs RdpSignaling against a local SignalingServer. It checks that messages flow both ways after
 * the join, that one join failure is reported after five failed attempts, and how signaling URLs
 * are normalized.
 */
package com.belvirio.rilopos.neo

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RdpSignalingTest {

    @Test
    fun messagesReachBothWays() = SignalingServer().use { server ->
        val viewer = server.viewer("r1")
        val received = LinkedBlockingQueue<JSONObject>()
        // A ws:// URL is normalized to the server's http:// base.
        val signaling = RdpSignaling(server.url.replace("http://", "ws://") + "/", "r1", { received.add(it) }, {})
        signaling.start()
        // "joined" is the first message delivered after start.
        assertEquals("joined", received.next()?.getString("type"))

        server.post("r1", JSONObject().put("type", "hello"))
        assertEquals("hello", received.next()?.getString("type"))
        // Messages sent by the host reach the viewer waiting in the same room.
        signaling.send(JSONObject().put("type", "frame"))
        assertEquals("frame", viewer.next()?.getString("type"))
        signaling.stop()
    }

    @Test
    fun fiveFailuresInARowGiveOneJoinFailed() {
        // Binds a free port and closes it at once, leaving a port nothing listens on.
        val closed = ServerSocket(0).use { it.localPort }
        val failed = AtomicInteger()
        val signaling = RdpSignaling("http://127.0.0.1:$closed", "r2", {}, { failed.incrementAndGet() })
        signaling.start()
        // Four 3 s pauses separate the five failures.
        Thread.sleep(10_000)
        // Four 3 s pauses put the fifth failure near 12 s, so none is reported at 10 s and one is
        // at 14 s.
        assertEquals(0, failed.get())
        Thread.sleep(4_000)
        assertEquals(1, failed.get())
        signaling.stop()
    }

    @Test
    fun normalizeMapsSocketSchemesToHttp() {
        // Spaces and the trailing slash go, wss becomes https, a missing scheme becomes https, and
        // http stays as it is.
        assertEquals("https://rdp.example", RdpSignaling.normalize(" wss://rdp.example/ "))
        assertEquals("http://rdp.example:8080", RdpSignaling.normalize("ws://rdp.example:8080"))
        assertEquals("https://rdp.example", RdpSignaling.normalize("rdp.example"))
        assertEquals("http://rdp.example", RdpSignaling.normalize("http://rdp.example"))
    }
}
