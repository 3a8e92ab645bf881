/*
 * Captures the default display while a media projection grant lasts and sends frames to the
 * session's room. onStartCommand goes foreground, turns the grant into a MediaProjection and calls
 * startCapture. startCapture mirrors the display into an ImageReader, whose listener calls relay
 * on the "rdp-capture" thread. relay throttles, encodes and hands each frame to RdpHost.send. The
 * stop action in the notification, the projection's own end and onDestroy all lead to releasing
 * the display, reader and projection and to closing the session through RdpHost.stop.
 */
package com.belvirio.rilopos.neo

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.Icon
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Service au premier plan (projection média) qui capture l'écran avec l'accord donné dans
 * [RdpConsentActivity] et relaie les images à la salle de la session, par [RdpHost].
 */
class RdpService : Service() {

    /**
     * Session id from the starting intent. RdpHost numbers sessions from 1, so the default -1
     * matches no session and RdpHost.send does nothing with it.
     */
    private var session = -1
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    /**
     * Image callbacks and the projection callback run on this thread, so relay and lastFrame are
     * only used from here.
     */
    private val capture = HandlerThread("rdp-capture").apply { start() }
    private val handler = Handler(capture.looper)
    /**
     * Starts one FRAME_MS below zero so the first image always passes the throttle: at
     * elapsedRealtime 500, 500 - (-1000) = 1500 ≥ 1000.
     */
    private var lastFrame = -FRAME_MS

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action comes back through here with ACTION_STOP; stopSelf leads
        // to onDestroy, which ends the capture and the session.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or a missing extra gives -1, so frames from this run reach no room.
        session = intent?.getIntExtra(EXTRA_SESSION, -1) ?: -1
        // Android 14 wants the foreground service of this type before the projection is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground runs before the grant is checked, so even a start with no grant goes
            // foreground as startForegroundService requires before it stops.
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        // The consent result's Intent is turned into a projection with RESULT_OK; no extra means
        // no projection.
        val granted = data?.let {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, it)
        }
        // Without a projection there is nothing to capture, so the service stops without starting
        // capture.
        if (granted == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        projection = granted
        // Android 14 requires the callback before capture; the projection's end ends the service.
        granted.registerCallback(object : MediaProjection.Callback() {
            // When the system or user ends the projection, stopSelf runs onDestroy, which also
            // closes the session's channel.
            override fun onStop() = stopSelf()
        }, handler)
        startCapture(granted)
        return START_NOT_STICKY
    }

    /** Écran par défaut → ImageReader, via un VirtualDisplay miroir. */
    private fun startCapture(projection: MediaProjection) {
        val metrics = resources.displayMetrics
        // The reader is the size of the default display in RGBA_8888 and holds at most 2 images,
        // which is why relay must close each one.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        // relay runs on the capture handler for each new image.
        reader.setOnImageAvailableListener({ relay(it) }, handler)
        this.reader = reader
        // AUTO_MIRROR with the reader's surface makes the virtual display copy the default display
        // at the same size and density.
        display = projection.createVirtualDisplay(
            "rilo-rdp", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null,
        )
    }

    /** Envoie au plus une image par seconde, en JPEG Base64. */
    private fun relay(reader: ImageReader) {
        // Every image is acquired and closed, or the reader runs out of buffers.
        reader.acquireNextImage()?.use { image ->
            val now = SystemClock.elapsedRealtime()
            // Images younger than FRAME_MS after the last sent one are dropped; `use` still closes
            // them, since return leaves through its finally.
            if (now - lastFrame < FRAME_MS) return
            lastFrame = now
            val plane = image.planes[0]
            // Rows may be padded: the bitmap takes the padded width, then is cropped.
            val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val frame = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            // JPEG at quality JPEG_QUALITY (60), then Base64 without line breaks so it fits in one
            // JSON string.
            val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            // After RdpHost.stop has removed the session, this send finds no channel and the frame
            // is dropped.
            RdpHost.send(session, JSONObject()
                .put("type", "frame")
                .put("jpeg", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                .put("width", image.width)
                .put("height", image.height))
        }
    }

    private fun notification(): Notification {
        // The channel is created before the builder that names it, with low importance.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.rdp_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        // Targets this service with ACTION_STOP, handled at the top of onStartCommand.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, RdpService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.rdp_notification_title))
            .setContentText(getString(R.string.rdp_notification_text))
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.mipmap.ic_launcher), getString(R.string.rdp_notification_stop), stop,
                ).build(),
            )
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // The virtual display is released before its target surface's reader is closed, then the
        // projection is stopped and the capture thread is allowed to finish its queue.
        display?.release()
        reader?.close()
        projection?.stop()
        capture.quitSafely()
        // Removes and closes the session's channel, so later RdpHost.send calls for it do nothing.
        RdpHost.stop(session)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "rdp"
        private const val NOTIFICATION_ID = 2
        private const val ACTION_STOP = "com.belvirio.rilopos.neo.RDP_STOP"
        private const val EXTRA_SESSION = "session"
        private const val EXTRA_DATA = "data"
        /**
         * Minimum time between two sent frames, and the offset that lets the first frame through.
         */
        private const val FRAME_MS = 1_000L
        private const val JPEG_QUALITY = 60

        /** Démarre le relais de la session avec l'accord de capture reçu. */
        fun start(context: Context, session: Int, data: Intent) {
            // The session id and the consent result travel as extras that onStartCommand reads
            // back.
            context.startForegroundService(
                Intent(context, RdpService::class.java)
                    .putExtra(EXTRA_SESSION, session)
                    .putExtra(EXTRA_DATA, data),
            )
        }
    }
}
