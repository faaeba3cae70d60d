// Stands in for a USB printer: a Robolectric shadow of UsbDeviceConnection. What is sent to the
// OUT endpoint is kept in `received`; bytes queued in `toSend` are what the printer sends, and go
// to transfers on the IN endpoint. With none waiting, an IN transfer times out (-1).
package stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(UsbDeviceConnection::class)
class UsbPrinterShadow {
    companion object {
        val received = ByteArrayOutputStream()
        val toSend = ConcurrentLinkedQueue<ByteArray>()

        @Resetter
        @JvmStatic
        fun reset() {
            received.reset()
            toSend.clear()
        }
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length)
            return length
        }
        // The timeout is ignored: with nothing queued this returns -1 at once, where Android waits
        // up to the timeout.
        val bytes = toSend.poll() ?: return -1
        bytes.copyInto(buffer)
        return bytes.size
    }
}
