/*
 * Reads battery and network state on demand and turns it into a JSON string with the keys
 * "battery" and "network". json() builds that object from battery() and network(), and network()
 * calls wifiRssi() only when the active network is Wi-Fi. Nothing is cached, so each call queries
 * the system again. "battery" is JSON null when the battery broadcast is missing, no battery is
 * reported, or level or scale is invalid.
 */
package com.belvirio.rilopos.neo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Estado del dispositivo leído de forma nativa: el estado de la batería y el
 * tipo/calidad de la red.
 *
 * Devuelve JSON crudo; la batería es null si el dato no está disponible en
 * este equipo.
 */
object DeviceStatus {

    fun json(context: Context): String = JSONObject().apply {
        put("battery", battery(context) ?: JSONObject.NULL)
        put("network", network(context))
    }.toString()

    private fun battery(context: Context): JSONObject? {
        // Registering a null receiver returns the current sticky battery broadcast without
        // subscribing, so nothing has to be unregistered afterwards.
        val intent = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return null
        // A missing EXTRA_PRESENT defaults to true, so such devices are treated as having a
        // battery.
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) return null

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null

        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)

        return JSONObject().apply {
            // Example: level 45 and scale 50 give 90.0, which rounds to 90. coerceIn keeps the
            // result within 0 to 100 even if level exceeds scale.
            put("percent", (level * 100f / scale).roundToInt().coerceIn(0, 100))
            put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING)
            put("full", status == BatteryManager.BATTERY_STATUS_FULL)
            put("plugged", when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                BatteryManager.BATTERY_PLUGGED_DOCK -> "dock"
                else -> null
            } ?: JSONObject.NULL)
        }
    }

    private fun network(context: Context): JSONObject {
        // These defaults are returned unchanged whenever the manager, active network or
        // capabilities lookup yields null.
        val result = JSONObject()
            .put("type", "none")
            .put("rssi", JSONObject.NULL)
            .put("internet", false)

        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return result
        val active = cm.activeNetwork ?: return result
        val caps = cm.getNetworkCapabilities(active) ?: return result

        // VALIDATED means the system confirmed internet reachability, not merely a connection.
        result.put("internet", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))

        // Branch order decides ties: a network with both ethernet and Wi-Fi transports is reported
        // as "ethernet".
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> result.put("type", "ethernet")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                result.put("type", "wifi")
                wifiRssi(context, caps)?.let { result.put("rssi", it) }
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> result.put("type", "cellular")
            else -> result.put("type", "other")
        }
        return result
    }

    /** RSSI en dBm (negativo). Prefiere el valor del NetworkCapabilities (API 29+)
     * y cae a WifiManager. */
    private fun wifiRssi(context: Context, caps: NetworkCapabilities): Int? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val s = caps.signalStrength
            // Only readings from -126 to -1 are accepted here. Anything else falls through to
            // WifiManager.
            if (s != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED && s in -126..-1) return s
        }
        @Suppress("DEPRECATION")
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION")
        val rssi = wifi?.connectionInfo?.rssi
        // Out-of-range readings such as 0 become null, so "rssi" keeps its JSON null default.
        return rssi?.takeIf { it in -126..-1 }
    }
}
