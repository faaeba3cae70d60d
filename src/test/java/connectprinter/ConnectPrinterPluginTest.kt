/*
 * Checks the plug-in's channel and activity handling through a Host: version replies and unknown
 * methods, one reply for each call, claiming only its own activity result, registering its
 * listeners again after a configuration change, and taking each permission result only once.
 */
package connectprinter

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectPrinterPluginTest {
    private val host = Host()

    @Test
    fun versionsAndUnknownMethod() {
        host.line("getPlatformVersion")
        host.line("getVersionInt")
        host.line("cutPaper")
        // The version values are those of the SDK this Robolectric setup runs.
        assertEquals(listOf("reply getPlatformVersion: Android 15", "reply getVersionInt: 35",
            "not implemented: cutPaper"), host.printed.filterNot { it.startsWith(">") })
    }

    @Test
    fun everyCallIsAnswered() {
        listOf("usbDeviceList", "usbConnect [20497, 0]", "setOnReceiveDataListener \"usb\"", "sendData [\"usb\", [10]]",
            "usbDisconnect", "setOnScanListener", "blueScan", "blueConnect \"00:11:22:33:44:55\"", "blueDisconnect")
            .forEach { host.line(it) }
        // Pairs each method that was sent with a "reply" line, in order, so an error, a
        // not-implemented answer or a missing reply fails the test.
        assertEquals(host.printed.filter { it.startsWith(">") }.map { it.split(" ")[1] },
            host.printed.filter { it.startsWith("reply") }.map { it.substringBefore(":").split(" ")[1] })
    }

    @Test
    fun onlyItsOwnActivityResultIsClaimed() {
        assertTrue(host.resultListeners.any { it.onActivityResult(0xBFB477, 0, null) })
        // Any other request code is left for other listeners.
        assertFalse(host.resultListeners.any { it.onActivityResult(1, 0, null) })
    }

    @Test
    fun reattachingRegistersTheListenersAgain() {
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertTrue(host.resultListeners.isEmpty())
        host.plugin.onReattachedToActivityForConfigChanges(host)
        // After reattaching, the plug-in itself is the only result listener.
        assertEquals(listOf(host.plugin), host.resultListeners)
        host.line("blueScan")
        host.line("user allow")
        // The second prompt appears, so the permission listener was registered again.
        assertTrue(host.printed.last().endsWith("BLUETOOTH_CONNECT"))
    }

    @Test
    fun aPermissionResultIsTakenOnceForItsOwnRequest() {
        host.line("blueScan")
        val first = shadowOf(host.activity).lastRequestedPermission
        host.line("user allow")
        // Replaying the first result is not claimed again and does not start another prompt.
        val again = host.permissionListeners[0].onRequestPermissionsResult(first.requestCode,
            first.requestedPermissions, intArrayOf(0))
        assertFalse(again)
        assertEquals(1, host.printed.count { it.endsWith("BLUETOOTH_CONNECT") })
    }
}
