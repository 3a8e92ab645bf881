/*
 * Starts NodeService in Robolectric and waits for the real backend. It checks the foreground
 * notification and its tap target, the files unpacked under filesDir, the page answering only with
 * the token, and the printer list the service writes. eventually covers the time the backend needs
 * to start listening.
 */
package com.belvirio.rilopos.neo

import android.app.Notification
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The only test that starts Node: a JNI library loads into one sandbox per JVM. */
@RunWith(RobolectricTestRunner::class)
class NodeServiceTest {

    @Test
    fun startsBackendInForegroundWithPrinters() {
        val app = RuntimeEnvironment.getApplication()
        // create then startCommand runs onStartCommand, which must go foreground and launch the
        // backend.
        val service = Robolectric.buildService(NodeService::class.java).create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("RiLoPOS Neo", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(File(app.filesDir, "backend/main.js").isFile)
        assertTrue(File(app.filesDir, "backend/.version").isFile)

        val session = BridgeSession.load(app)
        val page = "http://127.0.0.1:${session.port}/"
        // The page is fetched with the token until it answers 200 and contains the expected
        // version string.
        assertTrue(eventually { fetch("$page?token=${session.token}") }!!.contains("1.0.143"))
        // The same page without the token must be refused with 401.
        assertEquals(401, (URL(page).openConnection() as HttpURLConnection).responseCode)
        assertTrue(eventually { File(app.filesDir, "data/native-printers.json").takeIf { it.isFile } } != null)
    }

    /**
     * Non-200 answers give null and connection errors throw, so eventually keeps retrying in both
     * cases.
     */
    private fun fetch(url: String): String? = (URL(url).openConnection() as HttpURLConnection)
        .takeIf { it.responseCode == 200 }?.inputStream?.bufferedReader()?.readText()
}

/** Retries [block] for up to [seconds] until it gives a value and does not throw. */
fun <T> eventually(seconds: Int = 10, block: () -> T?): T? {
    // The deadline is checked after each attempt, so block runs at least once even with seconds 0.
    // The default is 10 s of tries 100 ms apart, about 100. A null result counts as not ready, so
    // block can't return a real null.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        runCatching(block).getOrNull()?.let { return it }
        if (System.currentTimeMillis() > end) return null
        Thread.sleep(100)
    }
}
