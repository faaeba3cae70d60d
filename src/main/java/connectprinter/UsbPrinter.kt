/*
 * Manages one USB device connection for the plugin. listDevices takes a snapshot of the system
 * device map, and connect then finds a device in that snapshot by productId and deviceId, so
 * listDevices has to be called first. connect either opens the device directly or asks the user
 * for permission; in the second case the outcome arrives as a broadcast handled by UsbReceiver.
 * Both paths end in configureEndpoints, which picks the IN and OUT endpoints of interface 0 and
 * starts a polling thread that passes received bytes to dataListener. disconnect stops the thread
 * and closes the connection, and close also unregisters the receiver that init registered.
 */
package connectprinter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

class UsbPrinter(private val context: Context) {

    private lateinit var usbManager: UsbManager
    private var usbDevice: UsbDevice? = null
    /**
     * Filled only by listDevices, so findDevice returns null until listDevices has been called.
     */
    private var deviceList: HashMap<String, UsbDevice>? = null
    private var connection: UsbDeviceConnection? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    private var dataListener: DataListener? = null
    /**
     * Volatile because the read thread checks stopped and readThread while other threads change
     * them.
     */
    @Volatile
    private var stopped = false
    @Volatile
    private var readThread: Thread? = null

    /**
     * Both ids must match; the first match in the map's iteration order is returned.
     */
    private fun findDevice(productId: Int, deviceId: Int): UsbDevice? {
        if (deviceList == null) return null
        for ((_, v: UsbDevice) in deviceList!!) {
            if (v.productId == productId && v.deviceId == deviceId) {
                return v
            }
        }
        return null
    }

    // Only the newest entries are kept; the read thread and the caller's thread both add to it.
    private val log = object : java.util.LinkedList<String>() {
        @Synchronized
        override fun add(element: String): Boolean {
            // Keeps at most 100 entries: the 101st add drops the oldest one.
            if (size >= 100) removeFirst()
            return super.add(element)
        }
    }
    /**
     * The same action is used for the PendingIntent in connect and for the receiver filter, so the
     * two must match.
     */
    private val permissionAction = "com.android.usb.USB_PERMISSION"

    inner class UsbReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Attach and detach broadcasts are also delivered here, but only the permission action
            // is acted on.
            if (permissionAction == action) {
                log.add("UsbActivity.onReceive $action")
                context?.let {
                    synchronized(it) {
                        val device: UsbDevice? =
                            intent!!.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        log.add(
                            "UsbActivity.onReceive \ngranted: $granted \nintent: $intent \n\n${device?.productName}"
                        )
                        // A denial or a missing device leaves the connection unchanged, and no
                        // endpoints or read thread are set up.
                        if (granted && device != null) {
                            //user choose YES for your previously popup window asking for grant permission for this usb device
                            connection = usbManager.openDevice(device)
                            println("UsbActivity.onReceive 连接成功，请执行相关操作")
                            log.add("UsbActivity.onReceive 连接成功，请执行相关操作")
                            configureEndpoints()
                        }
                    }
                }
            }
        }
    }

    private val usbReceiver = UsbReceiver()

    private fun registerReceiver() {
        // Initializes usbManager; init runs this, so it is ready before connect or listDevices is
        // called.
        usbManager = this.context.getSystemService(Context.USB_SERVICE) as UsbManager
        //Register a BroadcastReceiver to query the permission granted by the user
        val intentFilter = IntentFilter(permissionAction)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Registered as not exported; the permission intent built in connect is addressed to this
        // app's own package.
        ContextCompat.registerReceiver(
            this.context,
            usbReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    init {
        registerReceiver()
    }

    /**
     * Polls the IN endpoint about every 500 ms, with a 1000 ms transfer timeout and a 1024-byte
     * buffer. The loop ends once stopped is set, or once a later connect starts a new one.
     */
    private fun startReadThread() {
        // Each cycle can block for up to 1000 ms in bulkTransfer and then sleeps 500 ms. When a
        // new thread is assigned to readThread, the old loop fails the identity check and exits.
        val thread = Thread {
            while (!stopped && readThread == Thread.currentThread()) {
                // Local copies keep this iteration consistent if disconnect clears the fields in
                // the middle of a transfer.
                val c = connection
                val ep = inEndpoint
                if (c != null && ep != null) {
                    val buffer = ByteArray(1024)
                    val receivedBytes =
                        c.bulkTransfer(ep, buffer, buffer.size, 1000)
                    // A zero-length read delivers an empty array; a negative count, from a timeout
                    // or an error, is only logged.
                    if (receivedBytes >= 0) {
                        dataListener?.onData(buffer.copyOfRange(0, receivedBytes))
                        // 处理接收到的数据
                        log.add("接收到消息 size $receivedBytes：$buffer")
                        Log.d("Usb2Printer", "[receiveMessage] ${receivedBytes}")
                    } else {
                        // 数据接收失败
                        log.add("Error receiving message")
                    }
                }
                Thread.sleep(500)
            }
        }
        // Assigned before start so that the loop's identity check passes on its first iteration.
        readThread = thread
        thread.start()
    }

    /**
     * Expects usbDevice to be set; if no endpoint exists for a direction, that endpoint stays null
     * and reads or sends in that direction are skipped.
     */
    private fun configureEndpoints() {
        if (connection != null) {
            // Interface 0 is used; its first IN and first OUT endpoints are taken, in any order.
            val itf: UsbInterface = usbDevice!!.getInterface(0)
            // 获取 IN 和 OUT 端点
            val endpoints = (0 until itf.endpointCount).map { itf.getEndpoint(it) }
            inEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            outEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            log.add("UsbActivity.setupEndpointConfiguration \n${itf} \n${inEndpoint} \n${outEndpoint}")
            startReadThread()
        }
    }

    /**
     * toByte keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
     */
    fun sendByteList(arr: ArrayList<Int>) {
        val byteArr = ByteArray(arr.size)
        for (i in arr.indices) {
            byteArr[i] = arr[i].toByte()
        }
        sendBytes(byteArr)
    }

    /**
     * Does nothing when there is no connection or no OUT endpoint. The outcome of the 1000 ms
     * transfer is only added to the log, and the caller is not told.
     */
    fun sendBytes(bytes: ByteArray) {
        if (connection != null && outEndpoint != null) {
            // 发送数据包
            val sentBytes =
                connection!!.bulkTransfer(outEndpoint, bytes, bytes.size, 1000)
            val msg: String
            if (sentBytes >= 0) {
                // 数据发送成功
                msg = "消息发送成功"
            } else {
                // 数据发送失败
                msg = "消息发送失败"
            }
            log.add(msg)
        }
    }

    fun setDataListener(l: DataListener) {
        dataListener = l
    }

    fun connect(productId: Int, deviceId: Int) {
        // Reset so that a connect after disconnect starts a read loop that keeps running.
        stopped = false
        usbDevice = findDevice(productId, deviceId)
        if (usbDevice == null) {
            println("Usb2Printer.usbConnect 没找到 ${productId}, ${deviceId} 的Usb设备")
        } else {
            if (!usbManager.hasPermission(usbDevice)) {
                // From Android 12 (S) the PendingIntent has to be mutable so the system can add
                // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED; earlier versions use no flags.
                var flag = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flag = PendingIntent.FLAG_MUTABLE
                }
                //here will send a request to android for asking user for the permission of the usb device
                val permissionIntent = PendingIntent.getBroadcast(
                    context, 0, Intent(permissionAction).setPackage(context.packageName),
                    flag
                )
                usbManager.requestPermission(usbDevice, permissionIntent)
            } else {
                connection = usbManager.openDevice(usbDevice)
                configureEndpoints()
            }
        }
    }

    /**
     * Also refreshes deviceList for findDevice, and returns a new list copied from the map values.
     */
    fun listDevices(): List<UsbDevice>? {
        deviceList = usbManager.deviceList
        if (deviceList == null || deviceList!!.isEmpty()) {
            return null
        }
        val deviceArr = ArrayList<UsbDevice>()
        for ((_, v: UsbDevice) in deviceList!!) {
            deviceArr.add(v)
        }
        return deviceArr
    }

    fun disconnect() {
        // The read thread sees stopped at its next check, which can be up to one transfer timeout
        // plus one sleep later.
        stopped = true
        inEndpoint = null
        outEndpoint = null
        if (connection != null) {
            connection?.close()
            connection = null
        }

        log.add("usb断开连接！如需重连，请重新拔插USB")
    }

    /**
     * After close the receiver no longer gets permission broadcasts, so a new instance is needed
     * for further permission requests.
     */
    fun close() {
        disconnect()
        context.unregisterReceiver(usbReceiver)
    }
}
