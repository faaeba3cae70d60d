// The start: plays Flutter's engine for ConnectPrinterPlugin under Robolectric (Android's host
// here), with a USB and a Bluetooth printer standing in for the devices, and runs a file of calls.
// A line is a call on the channel, `METHOD` or `METHOD JSON-ARGUMENTS`, or a host line:
// `user allow`, `user deny` (the runtime permission prompt that is showing), `user allow-usb`
// (the USB permission prompt), `printer found ADDRESS NAME [UUID...]`, `printer usb-sends BYTES`,
// `printer bluetooth-sends BYTES`. Lines starting with # are skipped.
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.ParcelUuid
import connectprinter.ConnectPrinterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.UsbPrinterShadow

/**
 * Acts as both the messenger and the activity binding that the plug-in receives, so every channel
 * call, callback, listener and permission prompt passes through this object and is written to
 * printed. Constructing it attaches the plug-in at once. line and call drive the plug-in, and each
 * ends with settle.
 */
class Host : BinaryMessenger, ActivityPluginBinding {
    /** Everything the host printed, in order. */
    val printed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * A real activity is needed because the plug-in's permission requests are recorded on it, and
     * settle reads them back.
     */
    override val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val app = RuntimeEnvironment.getApplication()
    val usbManager = app.getSystemService(UsbManager::class.java)
    val bluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The printer that "user allow-usb" grants; its product id 0x5011 is 20497, the number the
     * calls files pass to usbConnect.
     */
    val usbDevice = usbPrinter("/dev/bus/usb/001/002", 0x5011)
    val plugin = ConnectPrinterPlugin()
    val binding = FlutterPluginBinding(app, this)
    /**
     * Set through setMessageHandler when the plug-in attaches and cleared when it detaches; call
     * dereferences it with !!, so a call after detaching throws.
     */
    var handler: MethodChannel.MethodCallHandler? = null
    val resultListeners = mutableListOf<ActivityResultListener>()
    val permissionListeners = mutableListOf<RequestPermissionsResultListener>()
    /**
     * The last prompt already printed: it lets settle print each request once, even though
     * Robolectric keeps returning the same last request.
     */
    private var lastPrompt: PermissionsRequest? = null
    /**
     * The prompt that the next "user" line answers; it is cleared once answered.
     */
    private var showing: PermissionsRequest? = null
    /**
     * Set by call after a granted blueConnect; the printer lines feed its input stream and settle
     * drains its output stream.
     */
    var bluetoothSocket: BluetoothSocket? = null
        private set
    /**
     * Counts onReceiveDataListener callbacks, so a printer line can wait until its bytes have been
     * reported.
     */
    @Volatile
    private var dataCalls = 0

    init {
        // Bluetooth is enabled before attaching, so the adapter is already on when the plug-in
        // starts using it.
        shadowOf(bluetoothAdapter).setEnabled(true)
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(this)
    }

    /** Attaches a USB printer (interface 0: endpoints IN then OUT, or OUT first), not yet permitted. */
    fun usbPrinter(name: String, productId: Int, outFirst: Boolean = false): UsbDevice {
        val itf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // 0x81 has the direction bit set, so it is the IN endpoint; 0x01 is OUT. Both are bulk
        // endpoints with 64-byte packets.
        val endpoints = listOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))
        // With outFirst the OUT endpoint comes first, which lets a test check that endpoints are
        // told apart by direction and not by position.
        itf.setEndpoints((if (outFirst) endpoints.reversed() else endpoints).toTypedArray())
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf(itf))
        val device = UsbDevice.Builder(name, 0x0483, productId, 0, 0, 0, "Maker", "Printer $productId",
            "1.0", arrayOf(configuration), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        // Added without permission (false), so usbConnect has to wait for the grant; "user
        // allow-usb" adds the device again with true.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        return device
    }

    fun print(line: String) {
        printed.add(line)
        println(line)
    }

    /**
     * Byte arrays print their contents, e.g. [27, 64]; everything else prints its toString, so
     * lists also print as [10, 44].
     */
    private fun show(value: Any?): String = if (value is ByteArray) value.contentToString() else "$value"

    override fun send(channel: String, call: MethodCall) {
        print("call ${call.method} ${show(call.arguments)}")
        // Only this callback is counted, because it is the one that bytes sent by a printer
        // produce.
        if (call.method == "onReceiveDataListener") dataCalls++
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        this.handler = handler
    }

    override fun addActivityResultListener(listener: ActivityResultListener) {
        resultListeners.add(listener)
    }

    override fun removeActivityResultListener(listener: ActivityResultListener) {
        resultListeners.remove(listener)
    }

    override fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    override fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    /** Sends one call through the channel, as the app's Dart code does. */
    fun call(method: String, arguments: Any? = null) {
        print("> $method ${show(arguments)}")
        // Each outcome prints with its own prefix, so a test can check that every call got exactly
        // one reply.
        handler!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = print("reply $method: ${show(result)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                print("error $method: $errorCode $errorMessage $errorDetails")
            override fun notImplemented() = print("not implemented: $method")
        })
        // If BLUETOOTH_CONNECT is not granted yet, the connect is waiting on a prompt, so no
        // socket is fetched until a later call.
        if (method == "blueConnect" && app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED) {
            // Robolectric hands every device the same socket.
            val socket = bluetoothAdapter.getRemoteDevice(arguments as String)
                .createRfcommSocketToServiceRecord(UUID.randomUUID())
            bluetoothSocket = socket
            // Waits at most 5 s; if the socket never connects, the host goes on and the sleep and
            // settle still run.
            waitFor { socket.isConnected }
            Thread.sleep(100) // the plug-in's thread takes the socket just after it connects
        }
        // Runs the work the call posted to the main looper, then prints any prompt and any bytes
        // the printers received.
        settle()
    }

    /** Runs one line of a calls file. */
    fun line(text: String) {
        // Split on single spaces, so two spaces in a row give an empty word.
        val words = text.trim().split(" ")
        when {
            // An empty line splits to one empty word and is skipped here.
            words[0].isEmpty() || words[0].startsWith("#") -> return
            words[0] == "user" && words[1] == "allow-usb" -> {
                // The device is granted before the broadcast, so the plug-in can open it when the
                // broadcast arrives.
                shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true)
                app.sendBroadcast(Intent("com.android.usb.USB_PERMISSION").setPackage(app.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
            }
            // "allow" grants; any other word after "user", such as "deny", denies.
            words[0] == "user" -> answer(words[1] == "allow")
            words[0] == "printer" && words[1] == "found" -> {
                // Example: "printer found 00:11:22:33:44:55 Printer U1 U2" gives the name
                // "Printer" and the UUIDs from the fifth word on; with no UUIDs the array is
                // empty.
                val device = ShadowBluetoothDevice.newInstance(words[2])
                shadowOf(device).setName(words[3])
                shadowOf(device).setUuids(words.drop(4).map { ParcelUuid.fromString(it) }.toTypedArray())
                app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            }
            words[0] == "printer" -> {
                // toByte keeps the low 8 bits, so "200" becomes -56.
                val bytes = words.drop(2).map { it.toInt().toByte() }.toByteArray()
                // Read before the bytes are queued, so the wait ends only on a new callback. Any
                // second word other than usb-sends goes to Bluetooth and needs a connected socket.
                val before = dataCalls
                if (words[1] == "usb-sends") {
                    UsbPrinterShadow.toSend.add(bytes)
                } else {
                    shadowOf(bluetoothSocket!!).inputStreamFeeder.write(bytes)
                }
                // With no data listener set, no callback comes, and this returns silently after 5
                // s.
                waitFor { dataCalls > before }
            }
            else -> call(words[0], parse(text.trim().substringAfter(' ', "")))
        }
        settle()
    }

    /**
     * A method with no arguments, such as "usbDisconnect", gets null.
     */
    private fun parse(json: String): Any? = if (json.isEmpty()) null else plain(JSONTokener(json).nextValue())

    /**
     * JSON arrays become ArrayLists, recursively, as the plug-in expects; numbers and strings pass
     * through unchanged.
     */
    private fun plain(value: Any?): Any? =
        if (value is JSONArray) ArrayList((0 until value.length()).map { plain(value.get(it)) }) else value

    /** Answers the runtime permission prompt that is showing, as the user and the system do. */
    private fun answer(allow: Boolean) {
        val prompt = showing ?: return print("no prompt is showing")
        showing = null
        // Permissions are granted before the listeners are told, so any check the plug-in makes on
        // the result already sees them granted.
        if (allow) shadowOf(app).grantPermissions(*prompt.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // any stops at the first listener that claims the result, as Flutter does when handing out
        // results.
        permissionListeners.any {
            it.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                IntArray(prompt.requestedPermissions.size) { result })
        }
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls every 10 ms for up to 5 s. It never throws on a timeout, so the caller simply goes
        // on.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    /** Runs the main looper, then prints a new permission prompt and what the printers received. */
    private fun settle() {
        // Delivers the broadcasts and other main-thread work the plug-in posted, before their
        // output is read.
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = shadowOf(activity).lastRequestedPermission
        // The identity check keeps a request that was already shown from being printed and
        // answered twice.
        if (prompt != null && prompt !== lastPrompt) {
            lastPrompt = prompt
            showing = prompt
            print("prompt ${prompt.requestedPermissions.joinToString()}")
        }
        if (UsbPrinterShadow.received.size() > 0) {
            print("usb printer got ${show(UsbPrinterShadow.received.toByteArray())}")
            // Reset after printing, so the next settle prints only new bytes.
            UsbPrinterShadow.received.reset()
        }
        val sink = bluetoothSocket?.let { shadowOf(it).outputStreamSink }
        if (sink != null && sink.available() > 0) {
            // Reads everything available, so the next settle prints only bytes written after this
            // one.
            print("bluetooth printer got ${show(sink.readNBytes(sink.available()))}")
        }
    }
}

/**
 * Runs a calls file, named by the "calls" system property, one line at a time under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("calls")).forEachLine { host.line(it) }
    }
}

/**
 * Starting through JUnitCore lets the Robolectric runner set up Android before Host is built.
 */
fun main() = JUnitCore.main(Example::class.java.name)
