package com.belvirio.rilopos.neo

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rend les imprimantes du boîtier (USB et Bluetooth associées) utilisables par RiloPOS.
 *
 * Chaque imprimante reçoit un port TCP local (127.0.0.1, à partir de 19100).
 * La liste des ports est publiée dans data/native-printers.json.
 *
 * Chaque port relaie les octets bruts vers l'imprimante choisie : rien n'est
 * interprété ici.
 */
class PrinterProxy(private val context: Context) {

    private val usb get() = context.getSystemService(UsbManager::class.java)
    private var started = false
    private val servers = ConcurrentHashMap<String, ServerSocket>()

    /** Une imprimante derrière un port local. */
    private data class Target(
        val key: String,
        val name: String,
        val port: Int,
        /** Envoie les octets à l'imprimante. */
        val send: (ByteArray) -> Unit,
    )

    /** Lance la surveillance des imprimantes branchées. */
    @Synchronized
    fun start() {
        // The @Synchronized check on started means repeated calls never spawn a second polling
        // thread.
        if (started) return
        started = true
        thread(name = "rilo-printers") {
            while (true) {
                // A failing scan is logged and retried after REFRESH_MS, so one error never ends
                // the loop.
                runCatching { refresh() }
                    .onFailure { Log.w(TAG, "Recherche d'imprimantes : $it") }
                Thread.sleep(REFRESH_MS)
            }
        }
    }

    /** Aligne les ports locaux sur les imprimantes réellement branchées. */
    private fun refresh() {
        val targets = usbTargets() + bluetoothTargets()
        // Ports whose key is no longer in this set are closed. Closing one makes its accept()
        // throw, which ends that port's thread.
        val wanted = targets.map { it.key }.toSet()
        // On libère les ports des imprimantes débranchées.
        servers.keys.toList().filter { it !in wanted }.forEach { key ->
            servers.remove(key)?.close()
        }
        // On ouvre un port pour chaque imprimante nouvelle.
        for (target in targets) {
            if (!servers.containsKey(target.key)) serve(target)
        }
        // On publie la carte des ports pour RiloPOS.
        val list = JSONArray()
        targets.forEach { list.put(JSONObject()
            .put("name", it.name)
            .put("port", it.port)) }
        File(context.filesDir, "data").apply { mkdirs() }
            .resolve("native-printers.json").writeText(list.toString())
    }

    /** Ouvre un port TCP local qui pousse ce qu'il reçoit vers l'imprimante. */
    private fun serve(target: Target) {
        val server = runCatching {
            // The port is bound to loopback only, with a backlog of 4. If it is already bound, the
            // printer is skipped. Because it is then not registered, the next refresh tries again.
            ServerSocket(target.port, 4, InetAddress.getByName("127.0.0.1"))
        }.onFailure {
            Log.w(TAG, "Port ${target.port} indisponible pour ${target.name}")
        }.getOrNull() ?: return
        // Once registered, the key is not reopened on later refreshes while the printer stays
        // present.
        servers[target.key] = server

        thread(name = "rilo-printer-${target.port}") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Each client gets its own thread, so a slow print does not block new connections.
                thread {
                    client.use { conn ->
                        val data = ByteArrayOutputStream()
                        // The whole job is buffered until the client closes its side. One
                        // connection is one print job.
                        conn.getInputStream().copyTo(data)
                        // A connection that sends nothing triggers no print.
                        if (data.size() > 0) {
                            runCatching { target.send(data.toByteArray()) }
                                .onFailure { Log.e(TAG, "Impression ${target.name} : $it") }
                        }
                    }
                }
            }
        }
    }

    // region USB

    /** Les imprimantes branchées en USB, vues en interface de classe 7 (impression). */
    private fun usbTargets(): List<Target> = usb.deviceList.values.mapNotNull { device ->
        val iface = printerInterface(device) ?: return@mapNotNull null
        // Sans permission, on la demande à l'utilisateur.
        if (!usb.hasPermission(device)) askUsbPermission(device)
        val key = "usb:${device.vendorId}:${device.productId}"
        Target(key, "USB ${device.productName ?: device.deviceName}", stablePort(key)) { bytes ->
            sendUsb(device, iface.first, iface.second, bytes)
        }
    }

    /** L'interface imprimante et son point d'envoi d'un appareil USB, s'il en est une. */
    private fun printerInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
            for (j in 0 until iface.endpointCount) {
                val endpoint = iface.getEndpoint(j)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) return iface to endpoint
            }
        }
        return null
    }

    private fun askUsbPermission(device: UsbDevice) {
        // From API 31 the mutability flag is mandatory. It must be mutable so the system can add
        // the grant result to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // An explicit package keeps the permission broadcast inside this app.
        val intent = Intent(USB_PERMISSION).setPackage(context.packageName)
        usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
    }

    /** Envoie les octets sur les bulk-out de l'imprimante, par paquets. */
    private fun sendUsb(
        device: UsbDevice,
        iface: UsbInterface,
        endpoint: UsbEndpoint,
        bytes: ByteArray,
    ) {
        val connection = usb.openDevice(device) ?: error("USB refusé")
        try {
            // Passing true forces the interface away from any kernel driver holding it.
            if (!connection.claimInterface(iface, true)) error("interface USB occupée")
            var offset = 0
            while (offset < bytes.size) {
                val size = minOf(USB_CHUNK, bytes.size - offset)
                // bulkTransfer may send less than size, so offset advances by what was sent. For
                // example, 40000 bytes go out as 16384, 16384 and 7232.
                val sent = connection.bulkTransfer(endpoint, bytes, offset, size, USB_TIMEOUT_MS)
                // A negative result means failure or timeout. Zero would loop forever, so both are
                // errors.
                if (sent <= 0) error("écriture USB impossible")
                offset += sent
            }
            connection.releaseInterface(iface)
        } finally {
            // The connection is closed even when the transfer throws.
            connection.close()
        }
    }

    // endregion
    // region Bluetooth

    private fun bluetoothAllowed(): Boolean {
        // Permission runtime BLUETOOTH_CONNECT requise depuis Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    /** Les imprimantes Bluetooth déjà associées (SPP). */
    private fun bluetoothTargets(): List<Target> {
        if (!bluetoothAllowed()) return emptyList()
        // The adapter is null on devices without Bluetooth.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return adapter.bondedDevices.map { device ->
            val key = "bt:${device.address}"
            Target(key, "Bluetooth ${device.name ?: device.address}", stablePort(key)) { bytes ->
                sendBluetooth(device, bytes)
            }
        }
    }

    /** Envoie les octets sur une connexion série (SPP) ouverte le temps d'un ticket. */
    private fun sendBluetooth(device: BluetoothDevice, bytes: ByteArray) {
        // use closes the socket even if connect or write throws. Each job opens a fresh link.
        device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.run {
                write(bytes)
                flush()
            }
            // On laisse l'imprimante avaler le ticket avant de fermer le lien.
            Thread.sleep(BT_DRAIN_MS)
        }
    }

    // endregion

    /** Port stable pour une imprimante donnée, pour ne pas le changer à chaque fois. */
    private fun stablePort(key: String): Int = FIRST_PORT + Math.floorMod(key.hashCode(), PORT_RANGE)

    private companion object {
        // floorMod keeps the offset in 0..799 even for a negative hashCode, so ports stay within
        // 19100..19899. For example, a hashCode of -5 gives 795, which is port 19895.
        const val TAG = "RiLoNeo"
        /** Action de la demande de permission USB. */
        const val USB_PERMISSION = "com.belvirio.rilopos.neo.USB_PERMISSION"

        const val FIRST_PORT = 19100
        const val PORT_RANGE = 800
        const val REFRESH_MS = 15_000L
        const val USB_TIMEOUT_MS = 5_000
        const val USB_CHUNK = 16_384

        /** UUID standard du port série Bluetooth (SPP). */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /** Attente pour que l'imprimante avale le ticket avant de fermer. */
        const val BT_DRAIN_MS = 500L
    }
}
