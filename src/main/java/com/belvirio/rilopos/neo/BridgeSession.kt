package com.belvirio.rilopos.neo

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.ServerSocket
import java.security.SecureRandom

/**
 * Identidad de sesión del puente local: el `port` y el `token` que se usan
 * para llamar al puente. Se persisten en el almacenamiento privado de la app
 * para que sean estables por instalación. Desinstalar o reinstalar la app lo
 * regenera.
 */
data class BridgeSession(val port: Int, val token: String) {

    companion object {
        /** Carga la sesión persistida o crea una nueva la primera vez. */
        fun load(context: Context): BridgeSession {
            val file = File(context.filesDir, "bridge-session")
            val saved = runCatching { file.readText().split('\n') }.getOrNull()
            val port = saved?.getOrNull(0)?.toIntOrNull()
            val token = saved?.getOrNull(1)
            // Both lines must parse; a missing or unreadable file, a non-numeric port or an empty
            // token all fall through to creating a new session.
            if (port != null && !token.isNullOrEmpty()) {
                return BridgeSession(port, token)
            }

            // Primera vez: puerto efímero disponible (lo libera enseguida; el
            // servidor lo enlaza después).
            val freshPort = ServerSocket(0).use { it.localPort }
            // 32 random bytes encode to a 43-character URL-safe token with no padding or line
            // breaks, so it cannot break the two-line file.
            val freshToken = ByteArray(32)
                .also { SecureRandom().nextBytes(it) }
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            val fresh = BridgeSession(freshPort, freshToken)
            // Port first, then token, matching the order the read splits on.
            file.writeText("${fresh.port}\n${fresh.token}")
            return fresh
        }
    }
}
