package com.belvirio.rilopos.neo

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle

/**
 * Affiche la demande système de partage d'écran pour une session RDP.
 * Android exige le consentement explicite de l'utilisateur sur le boîtier
 * pour capturer l'écran. Si l'accord est donné, [RdpService] prend le relais.
 */
class RdpConsentActivity : Activity() {

    /** Session RDP en attente de ce consentement. */
    private var session = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session is read before the early return, so a recreated activity still knows it.
        session = intent.getIntExtra(EXTRA_SESSION, -1)
        // After recreation the system dialog is already showing. Asking again would open a second
        // one, and the result still arrives in onActivityResult.
        if (savedInstanceState != null) return

        val manager = getSystemService(MediaProjectionManager::class.java)
        val dialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 : on partage l'écran par défaut en entier, jamais une app seule.
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            @Suppress("DEPRECATION")
            manager.createScreenCaptureIntent()
        }
        // If no activity can show the dialog, the session is refused at once.
        runCatching { startActivityForResult(dialog, REQUEST) }.onFailure {
            RdpHost.onConsentDenied(session)
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST) return

        // The result data carries the capture grant that RdpService needs, so success requires it
        // as well as RESULT_OK.
        if (resultCode == RESULT_OK && data != null) {
            // Le consentement donne accès à l'écran ; le relais vidéo démarre
            // dans RdpService, pas dans cette activité.
            RdpService.start(this, session, data)
        } else {
            RdpHost.onConsentDenied(session)
        }
        finish()
    }

    companion object {
        const val EXTRA_SESSION = "session"
        private const val REQUEST = 7341
    }
}
