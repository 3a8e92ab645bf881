/*
 * Runs PrinterProxy with one bonded Bluetooth device and one attached USB printer-class device. It
 * reads native-printers.json for the local TCP port each was given, writes a job to each port and
 * checks that the device got the same bytes. Bluetooth output is read from the shadow RFCOMM
 * socket's sink, and USB output from RecordingUsbConnection, which gathers every bulk transfer in
 * one shared buffer.
 */
package com.belvirio.rilopos.neo

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterProxyTest.RecordingUsbConnection::class])
class PrinterProxyTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Keeps every byte that reaches a bulk endpoint (Robolectric's pipe holds only 1 KB). */
    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            synchronized(printed) { printed.write(buffer, offset, length) }
            // Reporting the full length tells the caller the whole chunk went out.
            return length
        }

        companion object {
            val printed = ByteArrayOutputStream()
        }
    }

    private fun usbPrinter(): UsbDevice {
        // The printer class with one IN (0x81) and one OUT (0x02) bulk endpoint, 64-byte packets
        // each, is what the proxy needs to find a printer and an endpoint to write to.
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(iface)) }
        // The product name given here shows up in the list with a "USB " prefix.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0202, 0, 0, 0, "Epson", "TM-T20",
            "1.0", arrayOf(config), "serial", false, false, false, false, false).build(object : IUsbSerialReader.Default() {})
    }

    @Test
    fun bluetoothAndUsbPrintersGetTheirPorts() {
        // PrinterProxy reads bonded devices only with this permission, the one MainActivity asks
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val bt = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bt).setName("TM-P20")
        // One bonded, named device, listed as "Bluetooth " plus its name.
        shadowOf(adapter).setBondedDevices(setOf(bt))
        // Without permission yet: the port is opened and the permission is asked for.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbPrinter(), false)

        // The list file is written in the background, so the test waits until it holds both
        // printers.
        PrinterProxy(app).start()
        val json = File(app.filesDir, "data/native-printers.json")
        val printers = eventually { JSONArray(json.readText()).takeIf { it.length() == 2 } }!!
        val ports = (0 until printers.length()).associate {
            printers.getJSONObject(it).getString("name") to printers.getJSONObject(it).getInt("port")
        }
        assertEquals(setOf("Bluetooth TM-P20", "USB TM-T20"), ports.keys)
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // shows the proxy asked for USB permission with this action and package.
        assertNotNull(PendingIntent.getBroadcast(app, 0,
            Intent("com.belvirio.rilopos.neo.USB_PERMISSION").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))

        // Bluetooth: one job, read through the socket's 1 KB pipe.
        val ticket = "Ticket 42\n".toByteArray()
        // One connection per job; closing the socket ends it.
        Socket("127.0.0.1", ports.getValue("Bluetooth TM-P20")).use { it.getOutputStream().write(ticket) }
        val sink = shadowOf(bt.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        // read may return fewer bytes than asked, so it loops until all ten bytes of the ticket
        // are in.
        assertArrayEquals(ticket, ByteArray(ticket.size).also { var n = 0; while (n < it.size) n += sink.read(it, n, it.size - n) })

        // USB: a job larger than one chunk arrives whole, in order.
        val job = ByteArray(40_000) { it.toByte() }
        // Byte i holds i mod 256 (300 gives 44), so any lost, doubled or reordered chunk breaks
        // the equality.
        Socket("127.0.0.1", ports.getValue("USB TM-T20")).use { it.getOutputStream().write(job) }
        // Polls until the recorded size reaches 40,000, then compares every byte.
        assertArrayEquals(job, eventually { synchronized(RecordingUsbConnection.printed) { RecordingUsbConnection.printed.toByteArray() }.takeIf { it.size == job.size } })
    }
}
