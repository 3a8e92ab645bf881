/*
 * Tests the remote-screen flow end to end. The page starts a session through
 * MainActivity.rdpStart, the server admits the host, and RdpHost opens RdpConsentActivity. A
 * granted consent then starts RdpService, which relays frames until its notification's stop action
 * closes the session. A refused or unavailable dialog sends "denied" and closes it. Each test uses
 * its own room on a SignalingServer closed after each test.
 */
package com.belvirio.rilopos.neo

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RdpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SignalingServer()

    @After
    fun close() = server.close()

    /** Starts a session from the page, as the web view's `rdpStart` does, and takes its consent screen. */
    private fun session(room: String): Pair<Int, Intent> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Earlier starts are cleared so the next started activity can only be the consent screen.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app).clearStartedServices()
        val session = main.rdpStart(server.url, room)
        // The consent screen opens only once "joined" arrives on the signaling thread, so it is
        // polled.
        val consent = eventually { shadowOf(app).nextStartedActivity }!!
        assertEquals(RdpConsentActivity::class.java.name, consent.component!!.className)
        assertEquals(session, consent.getIntExtra(RdpConsentActivity.EXTRA_SESSION, -1))
        return session to consent
    }

    @Test
    fun joinedOpensConsentOnce() {
        session("host")
        // A second "joined" finds the session's flag already set, so no second consent screen may
        // appear within the wait.
        server.post("host", JSONObject().put("type", "joined"))
        Thread.sleep(500)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun grantedConsentStartsRelayWhoseStopEndsTheSession() {
        // The viewer joins before the session starts so it is in the room when frames arrive.
        val viewer = server.viewer("granted")
        val (session, consent) = session("granted")
        val activity = Robolectric.buildActivity(RdpConsentActivity::class.java, consent).setup().get()
        // The system's part: the dialog's result carries a projection grant.
        val grant = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder().apply {
            attachInterface(object : IMediaProjection.Default() {}, "android.media.projection.IMediaProjection")
        })
        // An OK result with the grant must finish the consent activity and start RdpService with
        // the grant.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, grant)
        assertTrue(activity.isFinishing)

        val start = shadowOf(activity).nextStartedService
        // Runs onStartCommand with the consent's intent: foreground notification, projection, then
        // capture.
        val controller = Robolectric.buildService(RdpService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Écran partagé", notification.extras.getString(Notification.EXTRA_TITLE))
        val stop = notification.actions.single { it.title == "Arrêter" }

        // The system's part again: the screen is drawn into the capture's surface.
        val surface = (RdpService::class.java.getDeclaredField("display")
            .apply { isAccessible = true }.get(controller.get()) as VirtualDisplay).surface
        surface.unlockCanvasAndPost(surface.lockCanvas(null).apply { drawColor(Color.RED) })
        // The first image passes the throttle because lastFrame starts a full FRAME_MS in the
        // past.
        val frame = viewer.next()!!
        assertEquals("frame", frame.getString("type"))
        // The reader is sized from the display metrics, so the frame's width must match them.
        assertEquals(app.resources.displayMetrics.widthPixels, frame.getInt("width"))
        assertTrue(frame.getString("jpeg").startsWith("/9j/")) // JPEG's FF D8 FF
        // Delivering the stop action's intent takes the ACTION_STOP branch, which stops the
        // service.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        // After onDestroy has closed the session, this send finds no channel and the viewer gets
        // nothing.
        RdpHost.send(session, JSONObject().put("type", "late"))
        assertNull(viewer.next(1))
    }

    @Test
    fun refusedOrMissingDialogDeniesAndEndsTheSession() {
        val viewer = server.viewer("refused")
        val (refused, consent) = session("refused")
        val activity = Robolectric.buildActivity(RdpConsentActivity::class.java, consent).setup().get()
        // A cancelled result leads to onConsentDenied: "denied" goes out and the session is
        // removed at once.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("denied", viewer.next()?.getString("type"))
        // The session is gone from RdpHost, so this message never reaches the room.
        RdpHost.send(refused, JSONObject().put("type", "late"))
        assertNull(viewer.next(1))

        // No activity can show the dialog.
        val (_, again) = session("refused")
        // Starting an activity that can't be resolved now fails, so the consent screen can't show
        // the system dialog and must deny.
        shadowOf(app).checkActivities(true)
        Robolectric.buildActivity(RdpConsentActivity::class.java, again).setup()
        assertEquals("denied", viewer.next()?.getString("type"))
    }
}
