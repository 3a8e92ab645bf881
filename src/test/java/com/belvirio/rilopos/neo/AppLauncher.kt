package com.belvirio.rilopos.neo

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on Robolectric as its host would, left out of the plain test run:
 *     mvn test -Dtest=AppLauncher -Dseconds=120
 * It prints the page URL and keeps the backend running for the given seconds.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The host's part: start the service that MainActivity asked for.
        Robolectric.buildService(NodeService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("RiLoPOS Neo: ${shadowOf(web).lastLoadedUrl}")
        Thread.sleep(System.getProperty("seconds", "60").toLong() * 1000)
    }
}
