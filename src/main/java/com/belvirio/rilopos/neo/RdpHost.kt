package com.belvirio.rilopos.neo

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Sessions d'écran à distance côté boîtier : chaque session (un identifiant) tient son canal
 * [RdpSignaling] vers la salle. L'admission dans la salle ouvre la demande de consentement.
 */
object RdpHost {
    private const val TAG = "RiLoRDP"
    /** stop() drops the posts still queued, so a denial gets this long to go out first. */
    private const val DENIED_GRACE_MS = 2_000L

    private val ids = AtomicInteger()
    private val sessions = ConcurrentHashMap<Int, RdpSignaling>()

    /** Ouvre le canal de la salle en hôte et rend l'identifiant de la nouvelle session. */
    fun start(context: Context, signalingUrl: String, room: String): Int {
        val app = context.applicationContext
        val session = ids.incrementAndGet()
        val asked = AtomicBoolean()
        val signaling = RdpSignaling(
            signalingUrl, room,
            onMessage = { msg ->
                // Each reconnect is admitted again; only the first admission asks for consent.
                if (msg.optString("type") == "joined" && asked.compareAndSet(false, true)) {
                    app.startActivity(
                        Intent(app, RdpConsentActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(RdpConsentActivity.EXTRA_SESSION, session),
                    )
                }
            },
            // The channel keeps retrying on its own; the failure is only reported.
            onJoinFailed = { reason -> Log.w(TAG, "Session $session : $reason") },
        )
        sessions[session] = signaling
        signaling.start()
        return session
    }

    /** Envoie un message JSON à la salle de la session. */
    fun send(session: Int, json: JSONObject) {
        sessions[session]?.send(json)
    }

    /** Ferme le canal de la session. */
    fun stop(session: Int) {
        sessions.remove(session)?.stop()
    }

    /** Refus (ou pas de dialogue) : la salle en est avertie, puis la session est fermée. */
    fun onConsentDenied(session: Int) {
        val signaling = sessions.remove(session) ?: return
        signaling.send(JSONObject().put("type", "denied"))
        thread(name = "rdp-denied", isDaemon = true) {
            Thread.sleep(DENIED_GRACE_MS)
            signaling.stop()
        }
    }
}
