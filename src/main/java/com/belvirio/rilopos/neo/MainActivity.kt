package com.belvirio.rilopos.neo

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Écran unique de l'app : démarre le backend local (cf. NodeService) et affiche sa page dans une
 * WebView, à laquelle il passe les appels natifs sous le nom `RiLoNeo`.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NodeService.start(this)
        // PrinterProxy reaches the bonded printers only with this permission, which a service can't ask for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 0)
        val session = BridgeSession.load(this)

        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(this, "RiLoNeo")
        web.webViewClient = object : WebViewClient() {
            // Node may still be starting: try the page again shortly.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) view.postDelayed({ view.reload() }, RETRY_MS)
            }
        }
        setContentView(web)
        web.loadUrl("http://127.0.0.1:${session.port}/?token=${session.token}")
    }

    /** État de la batterie et du réseau, en JSON (cf. DeviceStatus). */
    @JavascriptInterface
    fun deviceStatus(): String = DeviceStatus.json(this)

    /** Ouvre une session d'écran à distance dans la salle donnée ; rend son identifiant. */
    @JavascriptInterface
    fun rdpStart(signalingUrl: String, room: String): Int = RdpHost.start(this, signalingUrl, room)

    private companion object {
        const val RETRY_MS = 1_000L
    }
}
