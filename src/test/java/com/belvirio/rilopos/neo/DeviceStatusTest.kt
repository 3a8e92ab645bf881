/*
 * Checks the JSON from DeviceStatus.json through Robolectric shadows. A sticky battery broadcast
 * feeds the battery object, and shadow connectivity and wifi managers feed the network object.
 * status() parses a fresh snapshot on each call.
 */
package com.belvirio.rilopos.neo

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceStatusTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun status() = JSONObject(DeviceStatus.json(context))

    @Test
    fun batteryFromStickyIntent() {
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB),
        )
        val battery = status().getJSONObject("battery")
        // Percent is level over scale on 100: 37 of 50 gives 74.
        assertEquals(74, battery.getInt("percent"))
        assertEquals(true, battery.getBoolean("charging"))
        // The status is charging rather than full, so full is false while charging is true.
        assertEquals(false, battery.getBoolean("full"))
        assertEquals("usb", battery.getString("plugged"))
    }

    @Test
    fun missingBatteryGivesNull() {
        // Before any sticky battery broadcast there is nothing to read, so battery is JSON null.
        assertTrue(status().isNull("battery"))
        // A broadcast that says no battery is present still gives null, even with level and scale
        // set.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, false)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        assertTrue(status().isNull("battery"))
    }

    @Test
    fun networkTypes() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Builds capabilities with the given transports plus VALIDATED, which is what lets
        // internet read true below.
        fun caps(vararg transports: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
            transports.forEach { shadowOf(caps).addTransportType(it) }
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

        // Ethernet wins over wifi on a network with both.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET))
        assertEquals("ethernet", status().getJSONObject("network").getString("type"))
        assertEquals(true, status().getJSONObject("network").getBoolean("internet"))

        // Wifi without a signal in its capabilities falls back to WifiManager's RSSI.
        val info = shadowOf(context.getSystemService(WifiManager::class.java))
        // The wifi capabilities built here carry no signal, so the -61 RSSI can only come from
        // WifiManager's connection info.
        info.setConnectionInfo(WifiInfo.Builder().build().also { shadowOf(it).setRssi(-61) })
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("wifi", status().getJSONObject("network").getString("type"))
        assertEquals(-61, status().getJSONObject("network").getInt("rssi"))

        // With no default network active and no active network info, the type falls to "none".
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("none", status().getJSONObject("network").getString("type"))
    }
}
