/*
 * Drives the USB side of the plug-in through a Host, with UsbPrinterShadow in place of the
 * printer's connection. The tests cover device listing, a grant made up front or by broadcast,
 * sending ints and bytes, bytes coming back, and either endpoint order. Each test detaches
 * afterwards so the read thread stops.
 */
package connectprinter

import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbPrinterTest {
    private val host = Host()

    // Ends the read thread, which would otherwise take the next test's bytes.
    @After
    fun detach() = host.plugin.onDetachedFromEngine(host.binding)

    @Test
    fun listsTheDevicesOrAnswers404() {
        val second = host.usbPrinter("/dev/bus/usb/001/003", 0x5012)
        host.line("usbDeviceList")
        val reply = host.printed.last()
        // The product ids 0x5011 and 0x5012 print as 20497 and 20498.
        assertTrue(reply, reply.contains("productId=20497") && reply.contains("productId=20498"))
        shadowOf(host.usbManager).removeUsbDevice(host.usbDevice)
        shadowOf(host.usbManager).removeUsbDevice(second)
        host.line("usbDeviceList")
        // With no devices left, the list call answers with an error and no list.
        assertTrue(host.printed.last().startsWith("error usbDeviceList: 404"))
    }

    @Test
    fun grantedDeviceSendsBytesAndIntsUntilDisconnected() {
        shadowOf(host.usbManager).addOrUpdateUsbDevice(host.usbDevice, true)
        host.line("usbDeviceList")
        host.line("usbConnect [20497, 0]")
        host.call("sendData", arrayListOf("usb", byteArrayOf(27, 64)))
        // Only the low 8 bits are kept: 200 gives -56, 256 gives 0 and 511 gives -1.
        host.line("sendData [\"usb\", [10, 200, 256, 511]]")
        host.line("usbDisconnect")
        // After disconnecting nothing is sent, so only two sends show up.
        host.line("sendData [\"usb\", [10]]")
        assertEquals(listOf("usb printer got [27, 64]", "usb printer got [10, -56, 0, -1]"),
            host.printed.filter { it.startsWith("usb printer") })
    }

    @Test
    fun permissionBroadcastOpensTheDeviceAndItsBytesComeBack() {
        host.line("usbDeviceList")
        host.line("usbConnect [20497, 0]")
        host.line("setOnReceiveDataListener \"usb\"")
        // The grant comes after usbConnect; the broadcast is what opens the device.
        host.line("user allow-usb")
        host.line("printer usb-sends 16 4 18")
        assertEquals("call onReceiveDataListener [16, 4, 18]", host.printed.last())
    }

    @Test
    fun aPrinterListingItsOutEndpointFirstSendsAndReceives() {
        val printer = host.usbPrinter("/dev/bus/usb/001/003", 0x5012, outFirst = true)
        shadowOf(host.usbManager).addOrUpdateUsbDevice(printer, true)
        host.line("usbDeviceList")
        // Uses the new printer's product id, 0x5012, and its deviceId.
        host.line("usbConnect [20498, ${printer.deviceId}]")
        host.line("setOnReceiveDataListener \"usb\"")
        host.line("sendData [\"usb\", [27, 64]]")
        host.line("printer usb-sends 16 4 18")
        assertEquals(listOf("usb printer got [27, 64]", "call onReceiveDataListener [16, 4, 18]"),
            host.printed.filter { it.startsWith("usb printer") || it.startsWith("call") })
    }
}
