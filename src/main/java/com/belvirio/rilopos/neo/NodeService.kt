/*
 * Keeps the process in the foreground so that the in-process Node backend and the print loop stay
 * alive. Each start command shows the ongoing notification, asks NodeRuntime to start (it does
 * nothing after its first call) and starts the printers; START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.belvirio.rilopos.neo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Service au premier plan qui porte le backend local (Node) et la boucle
 * d'impression.
 */
class NodeService : Service() {

    /**
     * Lazy, so a single PrinterProxy is built on the first start command and reused when
     * onStartCommand runs again.
     */
    private val printers by lazy { PrinterProxy(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first, because a service launched through startForegroundService must go to the
        // foreground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, notification())
        NodeRuntime.start(this, BridgeSession.load(this), SecretStore.dataKey(this))
        printers.start()
        return START_STICKY
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        val title = getString(R.string.app_name)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_MIN),
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "backend"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            val intent = Intent(context, NodeService::class.java)
            // startForegroundService only exists from API 26 (O).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
