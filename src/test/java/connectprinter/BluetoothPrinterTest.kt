/*
 * Drives BluetoothPrinter through the plug-in's channel with a fresh Host per test, whose shadowed
 * adapter and socket stand in for the printer. The tests check the order of permission prompts,
 * the found-device callback, bytes going each way over the socket, and that disconnecting or
 * detaching closes the socket.
 */
package connectprinter

import android.Manifest
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val host = Host()
    private val u1 = "00001101-0000-1000-8000-00805f9b34fb"
    private val u2 = "0000110a-0000-1000-8000-00805f9b34fb"

    private fun prompts() = host.printed.filter { it.startsWith("prompt") }

    @Test
    fun scanAsksOnePermissionAtATimeThenReportsFoundDevices() {
        host.line("setOnScanListener")
        host.line("blueScan")
        // Only BLUETOOTH_SCAN is asked at first, even though the scan needs both permissions.
        assertEquals(listOf("prompt android.permission.BLUETOOTH_SCAN"), prompts())
        host.line("user allow")
        // After the first allow, the prompt for BLUETOOTH_CONNECT is showing, and discovery has
        // not started yet.
        assertFalse(host.bluetoothAdapter.isDiscovering)
        host.line("user allow")
        assertTrue(host.bluetoothAdapter.isDiscovering)
        host.line("printer found 00:11:22:33:44:55 Printer $u1 $u2")
        val found = host.printed.last()
        assertTrue(found, found.startsWith("call onScanListener {type=blueSpp") && found.contains("name=Printer") &&
            found.contains("address=00:11:22:33:44:55") && found.contains("uuids=[$u1,$u2]"))
    }

    @Test
    fun aDeniedPromptStopsTheScan() {
        host.line("blueScan")
        host.line("user deny")
        assertEquals(1, prompts().size)
        assertFalse(host.bluetoothAdapter.isDiscovering)
    }

    @Test
    fun connectedPrinterTakesAndSendsBytesUntilDisconnected() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        host.line("blueConnect \"00:11:22:33:44:55\"")
        // Sent directly because a JSON line cannot carry a byte array.
        host.call("sendData", arrayListOf("blueSpp", byteArrayOf(27, 64)))
        host.line("sendData [\"blueSpp\", [10, 300]]")
        host.line("setOnReceiveDataListener \"blueSpp\"")
        host.line("printer bluetooth-sends 16 4 18")
        // 300 arrives as 44, its low 8 bits.
        assertEquals(listOf("bluetooth printer got [27, 64]", "bluetooth printer got [10, 44]",
            "call onReceiveDataListener [16, 4, 18]"),
            host.printed.filter { it.startsWith("bluetooth") || it.startsWith("call") })
        host.line("blueDisconnect")
        assertFalse(host.bluetoothSocket!!.isConnected)
    }

    @Test
    fun detachingFromTheEngineClosesTheSocket() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        host.line("blueConnect \"00:11:22:33:44:55\"")
        assertTrue(host.bluetoothSocket!!.isConnected)
        // Detaching closes the socket and also removes the channel handler.
        host.plugin.onDetachedFromEngine(host.binding)
        assertFalse(host.bluetoothSocket!!.isConnected)
        assertNull(host.handler)
    }
}
