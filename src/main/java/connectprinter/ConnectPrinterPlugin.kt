/*
 * Bridges the Flutter method channel "connect_printer_type" to a Bluetooth printer and a USB
 * printer, each created on first use. onMethodCall dispatches by method name, converts devices
 * into maps for Dart, and sends scan results and received bytes back through invokeMethod.
 * Permission requests run one at a time: each gets a new request code that maps to a callback in
 * callbacks, and onRequestPermissionsResult looks that callback up to continue with the next
 * permission. onAttachedToEngine must run before any call, because channel and context are
 * lateinit, and permission requests also need an attached activity.
 */
package connectprinter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

@Suppress("UNUSED")
class ConnectPrinterPlugin : FlutterPlugin,
        MethodCallHandler,
        ActivityAware,
        ActivityResultListener,
        RequestPermissionsResultListener {
    // / The methodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context from onAttachedToEngine, used to build both printers and to
     * check permissions.
     */
    private lateinit var context: Context
    /**
     * Created lazily by getBluetoothPrinter, which passes this plugin in as well as the context.
     */
    private var bluetoothPrinter: BluetoothPrinter? = null
    /**
     * Created lazily by getUsbPrinter and reset to null on engine detach, so the next use builds a
     * fresh instance.
     */
    private var usbPrinter: UsbPrinter? = null

    /**
     * Maps each outstanding request code to its pending callback; an entry is removed when its
     * callback runs.
     */
    private val callbacks = hashMapOf<Int, ResultCallback>()
    /**
     * First request code; it is incremented after every request, so chained requests get 1452,
     * 1453, and so on.
     */
    private var requestCode = 1452

    /**
     * Must be set by onAttachedToActivity before requestNextPermission or onDetachedFromActivity
     * runs.
     */
    private lateinit var activityBinding: ActivityPluginBinding
    /**
     * The only request code that onActivityResult reports as handled.
     */
    private val activityRequestCode = 0xBFB477

    /**
     * Takes permissions from the front of the list, so the list shrinks as the chain goes on.
     * Example with [A, B]: A is requested with code 1452, and a grant requests B with 1453; a
     * grant of B finds the list empty and reports (true, null). The first denial ends the chain
     * and passes the denied permission's name as the message.
     */
    private fun requestNextPermission(
            permissions: MutableList<String>,
            callback: ResultCallback
    ) {
        if (permissions.isEmpty()) {
            callback.onResult(true, null)
            return
        }
        val p = permissions.removeAt(0)
        // Captures the current code, because requestCode is incremented after the request is sent
        // and the closure must remove its own entry.
        val code = requestCode
        val permissionCallback = object : ResultCallback {
            override fun onResult(success: Boolean, message: String?) {
                callbacks.remove(code)
                if (!success) {
                    callback.onResult(false, message)
                    return
                }
                requestNextPermission(permissions, callback)
            }
        }
        // Registered before the request is sent, so that the result can find its callback.
        callbacks[requestCode] = permissionCallback
        ActivityCompat.requestPermissions(activityBinding.activity, arrayOf(p), requestCode)
        requestCode++
    }

    private fun getBluetoothPrinter(): BluetoothPrinter {
        if (bluetoothPrinter == null) {
            bluetoothPrinter = BluetoothPrinter(context, this)
        }
        return bluetoothPrinter!!
    }
    private fun getUsbPrinter(): UsbPrinter {
        if (usbPrinter == null) {
            usbPrinter = UsbPrinter(context)
        }
        return usbPrinter!!
    }

    /**
     * Drops null entries and requests only the permissions not yet granted; operation gets (true,
     * null) at once when none are missing.
     */
    fun requestPermissions(permissions: List<String?>, operation: ResultCallback) {
        // check status
        val ungranted = permissions.filterNotNull().filter {
            ContextCompat
                    .checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toMutableList()

        // Case 1: Already granted
        if (ungranted.isEmpty()) {
            operation.onResult(true, null)
            return
        }

        // Case 2: Request the missing permissions one by one
        requestNextPermission(ungranted, operation)
    }

    /**
     * When reached through the permission chain, a false result carries the name of the denied
     * permission as its message.
     */
    interface ResultCallback {
        fun onResult(success: Boolean, message: String?)
    }

    /**
     * Levels are compared by ordinal, so the order of the entries sets which messages pass.
     */
    enum class LogLevel {
        NONE, // no logs
        ERROR, // show errors only
        WARNING, // show errors + warnings
        INFO, // show errors + warnings + info
        DEBUG, // show errors + warnings + info + debug
        VERBOSE // show all logs
    }

    // tag string used for logs
    private val tag = "CPTPlugin"

    // global log level
    private val logLevel = LogLevel.DEBUG

    //
    // print log messages
    //
    private fun log(level: LogLevel, message: String) {
        // Drops any level whose ordinal is higher than the configured one; with DEBUG (4), only
        // VERBOSE (5) is dropped.
        if (level.ordinal > logLevel.ordinal) return
        // ERROR and WARNING get their own log calls; every other level that passes goes to Log.d.
        when (level) {
            LogLevel.ERROR -> Log.e(tag, "[FBP] $message")
            LogLevel.WARNING -> Log.w(tag, "[FBP] $message")
            else -> Log.d(tag, "[FBP] $message")
        }
    }

    /**
     * Returning true tells the Flutter embedding that this plugin handled the result; every other
     * code returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        log(LogLevel.DEBUG, "onActivityResult")
        if (requestCode == activityRequestCode) {
            return true
        }
        return false
    }
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "getVersionInt" -> {
                result.success(Build.VERSION.SDK_INT)
            }
            "usbConnect" -> {
                // Expects a list of [productId, deviceId]; taking each as Number accepts both Int
                // and Long values from the codec.
                val args = call.arguments as ArrayList<Any>
               
                getUsbPrinter().connect((args[0] as Number).toInt(),(args[1] as Number).toInt())
                // Replies right away; when the device still needs permission, the connection is
                // finished later by the permission broadcast.
                result.success(null)
            }
            "setOnScanListener" -> {
                // Each device found is sent to Dart as an onScanListener call; uuids is a
                // bracketed, comma-joined string, or empty when the device reports none.
                getBluetoothPrinter().setScanListener(object : BluetoothPrinter.ScanListener {
                    override fun onDeviceFound(device: BluetoothDevice) {
                        val strBuilder = StringBuilder()
                        val uuids = device.uuids
                        if (uuids != null) {
                            strBuilder.append("[" + uuids[0].uuid)
                            for (i in 1 until uuids.size) {
                                strBuilder.append("," + uuids[i])
                            }
                            strBuilder.append("]")
                        }
                        val map: Map<String, Any?> = mapOf(
                            "type" to "blueSpp",
                            "name" to device.name,
                            "address" to device.address,
                            "deviceType" to device.type,
                            "uuids" to strBuilder.toString(),
                            "bondState" to device.bondState
                        )
                        channel.invokeMethod("onScanListener", map)
                    }
                })
                result.success(null)
            }
            "blueScan" -> {
                getBluetoothPrinter().startScan()
                result.success(null)
            }
            "blueConnect" -> {
                // The argument must be a single String, passed unchanged to connect.
                getBluetoothPrinter().connect(call.arguments as String)
                result.success(null)
            }
            "blueDisconnect" -> {
                getBluetoothPrinter().disconnect()
                result.success(null)
            }
            "usbDisconnect" -> {
                getUsbPrinter().disconnect()
                result.success(null)
            }
            "usbDeviceList" -> {
                // listDevices returns null rather than an empty list when no USB device is
                // present, which leads to the "404" error reply.
                val list: List<UsbDevice>? = getUsbPrinter().listDevices()
                if (list != null) {
                    val resultList: MutableList<Map<String, Any?>> = mutableListOf()
                    for (device in list) {
                        val map: Map<String, Any?> = mapOf(
                            "type" to "usb",
                            "productId" to device.productId,
                            "productName" to device.productName,
                            "vendorId" to device.vendorId,
                            "deviceId" to device.deviceId,
                            "deviceName" to device.deviceName,
                            "manufacturerName" to device.manufacturerName
                        )
                        resultList.add(map)
                    }
                    println("ConnectPrinterTypePlugin.onMethodCall \n${resultList}")
                    result.success(resultList)
                } else {
                    result.error("404", "没找Usb设备", "可能原因：设备不支持OTG，或者OTG功能没打开");
                }
            }
            "setOnReceiveDataListener" -> {
                // The argument selects the transport; any value other than "blueSpp" or "usb"
                // registers nothing but still reports success.
                val type = call.arguments as String
                val dataListener = object : DataListener {
                    override fun onData(data: ByteArray) {
                        channel.invokeMethod("onReceiveDataListener", data)
                    }
                }

                if (type == "blueSpp") {
                    getBluetoothPrinter().setDataListener(dataListener)
                } else if (type == "usb") {
                    getUsbPrinter().setDataListener(dataListener)
                }
                result.success(null)
            }
            "sendData" -> {
                // Expects [type, payload], where the payload is either a Uint8List, which arrives
                // as ByteArray, or a list of ints.
                val args = call.arguments as ArrayList<*>
                val type = args[0]
                // the payload is either raw bytes or a list of ints
                val bytes = args[1] as? ByteArray
                // as? yields null for any non-ByteArray payload, so the list cast is attempted
                // only in that case.
                val byteList = if (bytes == null) (args[1] as ArrayList<Int>) else null

                // An unknown type sends nothing and still replies with success.
                if (type == "blueSpp") {
                    if (bytes == null) {
                        getBluetoothPrinter().sendByteList(byteList!!)
                    } else {
                        getBluetoothPrinter().sendBytes(bytes)
                    }
                } else if (type == "usb") {
                    if (bytes == null) {
                        getUsbPrinter().sendByteList(byteList!!)
                    } else {
                        getUsbPrinter().sendBytes(bytes)
                    }
                }
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * Returns false when no callback matches the code or when grantResults is empty, leaving the
     * result to other listeners. Only the first entry is read, because each request asks for a
     * single permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        log(LogLevel.DEBUG, "onRequestPermissionsResult $requestCode $permissions $grantResults")
        val callback = callbacks[requestCode]
        if (callback == null || grantResults.isEmpty()) {
            return false
        }
        // The callback removes its own map entry and then either requests the next permission or
        // reports the outcome.
        callback.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions[0])
        return true
    }

    /**
     * Also reached from onReattachedToActivityForConfigChanges, which adds the listeners to the
     * new binding.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        log(LogLevel.DEBUG, "onAttachedToActivity")
        activityBinding = binding
        activityBinding.addActivityResultListener(this)
        activityBinding.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side.
        channel = MethodChannel(binding.binaryMessenger, "connect_printer_type")
        channel.setMethodCallHandler(this)
        this.context = binding.applicationContext
    }

    /**
     * Releases both printers; only usbPrinter is cleared, so the next USB call creates a new
     * instance with a new receiver.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        bluetoothPrinter?.close()
        usbPrinter?.close()
        usbPrinter = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        log(LogLevel.DEBUG, "onReattachedToActivityForConfigChanges")
        onAttachedToActivity(binding)
    }

    /**
     * Removes both listeners but keeps the binding reference.
     */
    override fun onDetachedFromActivity() {
        log(LogLevel.DEBUG, "onDetachedFromActivity")
        activityBinding.removeActivityResultListener(this)
        activityBinding.removeRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        log(LogLevel.DEBUG, "onDetachedFromActivityForConfigChanges")
        onDetachedFromActivity()
    }
}
