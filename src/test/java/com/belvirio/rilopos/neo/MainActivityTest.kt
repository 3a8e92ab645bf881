/*
 * Launches MainActivity once in Robolectric. It checks that the activity starts NodeService, asks
 * for BLUETOOTH_CONNECT, loads the backend page with the stored port and token, and hands itself
 * to JavaScript as "RiLoNeo".
 */
package com.belvirio.rilopos.neo

import android.Manifest
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsServiceAndShowsBackendPageWithNativeCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(NodeService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // single() requires exactly one permission in the request. The activity only asks on S or
        // later, so this relies on the test SDK being S or newer.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // load returns the pair the activity used, so the expected URL can be rebuilt here.
        val session = BridgeSession.load(activity)
        assertEquals("http://127.0.0.1:${session.port}/?token=${session.token}", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)

        // The registered interface is the activity itself, so its @JavascriptInterface methods can
        // be called directly.
        val bridge = shadowOf(web).getJavascriptInterface("RiLoNeo") as MainActivity
        assertTrue(JSONObject(bridge.deviceStatus()).has("network"))
    }
}
