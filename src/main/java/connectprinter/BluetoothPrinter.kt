/*
 * Drives one Bluetooth printer and scans for others. startScan registers a receiver for
 * found-device broadcasts and starts discovery, handing each device to the scan listener. connect
 * opens an RFCOMM socket on a new thread, which then keeps reading it and passes each chunk to the
 * data listener; sendBytes writes to that same socket, and disconnect or close end it. Every job
 * runs only after plugin.requestPermissions reports success, so nothing happens until the user
 * answers. socket and stopped are shared between the caller's thread and the reader thread, which
 * is why both are volatile.
 */
package connectprinter

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/**
 * Talks to one Bluetooth printer over a Serial Port Profile socket, and scans for printers. The
 * runtime permissions each job needs are asked through the plugin first.
 */
@SuppressLint("MissingPermission")
class BluetoothPrinter(private val context: Context, private val plugin: ConnectPrinterPlugin) {

    interface ScanListener {
        fun onDeviceFound(device: BluetoothDevice)
    }

    /**
     * Null on a device without Bluetooth; scanning and close then do nothing through the safe
     * calls.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The standard Serial Port Profile service UUID, which serial printers listen on.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var scanListener: ScanListener? = null
    private var dataListener: DataListener? = null
    @Volatile
    private var socket: BluetoothSocket? = null
    /**
     * Keeps a repeated startScan from registering the receiver twice, and keeps close from
     * unregistering one that was never registered.
     */
    private var receiverRegistered = false
    @Volatile
    private var stopped = false

    /**
     * Ignores other actions and broadcasts that carry no device; a device found while no scan
     * listener is set is dropped.
     */
    private val foundReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothDevice.ACTION_FOUND) {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device != null) {
                    scanListener?.onDeviceFound(device)
                }
            }
        }
    }

    fun setScanListener(l: ScanListener) {
        scanListener = l
    }

    fun setDataListener(l: DataListener) {
        dataListener = l
    }

    /**
     * Runs the job once every permission is granted. A denial is only logged.
     */
    private fun withPermissions(permissions: List<String>, job: () -> Unit) {
        plugin.requestPermissions(permissions, object : ConnectPrinterPlugin.ResultCallback {
            override fun onResult(success: Boolean, message: String?) {
                if (success) {
                    job()
                } else {
                    Log.w("BluetoothPrinter", "permission denied: $message")
                }
            }
        })
    }

    fun startScan() {
        // From Android 12 scanning needs both Bluetooth permissions; before that, discovery
        // results need fine location.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        withPermissions(permissions) {
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(
                    context,
                    foundReceiver,
                    IntentFilter(BluetoothDevice.ACTION_FOUND),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                receiverRegistered = true
            }
            adapter?.startDiscovery()
        }
    }

    /**
     * Connects off the main thread, then the same thread reads the socket until disconnect.
     */
    fun connect(address: String) {
        // Before Android 12 an empty list is passed, so no runtime permission is asked for
        // connecting.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf()
        }
        withPermissions(permissions) {
            // Cleared first so that a disconnect made before this connect does not end the new
            // reader at once.
            stopped = false
            val thread = Thread {
                try {
                    // Discovery is cancelled first because an ongoing discovery slows the
                    // connection.
                    adapter!!.cancelDiscovery()
                    val s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(sppUuid)
                    s.connect()
                    // The socket is published only after connect succeeds, so sends made earlier
                    // find null and write nothing.
                    socket = s
                    val input = s.inputStream
                    val buffer = ByteArray(1024)
                    while (!stopped) {
                        // read blocks until bytes come; it gives -1 at end of stream, and a close
                        // from disconnect makes it throw, which the catch below logs.
                        val receivedBytes = input.read(buffer)
                        if (receivedBytes < 0 || stopped) break
                        // The buffer is reused on the next read, so the listener gets a copy of
                        // just the bytes read, e.g. 3 of 1024.
                        dataListener?.onData(buffer.copyOfRange(0, receivedBytes))
                    }
                } catch (e: IOException) {
                    Log.e("BluetoothPrinter", "connect $address: $e")
                }
            }
            thread.start()
        }
    }

    fun sendByteList(arr: ArrayList<Int>) {
        // Only the low 8 bits of each int are kept, as UsbPrinter does.
        sendBytes(ByteArray(arr.size) { arr[it].toByte() })
    }

    fun sendBytes(bytes: ByteArray) {
        // When not connected, nothing is sent.
        try {
            socket?.outputStream?.write(bytes)
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "send: $e")
        }
    }

    fun disconnect() {
        // stopped is set before the close, so the reader thread, woken by the closed socket,
        // leaves its loop instead of reading again.
        stopped = true
        try {
            socket?.close()
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "close: $e")
        }
        socket = null
    }

    fun close() {
        // Unlike disconnect, this also stops discovery and unregisters the found-device receiver,
        // so a later startScan registers it again.
        disconnect()
        adapter?.cancelDiscovery()
        if (receiverRegistered) {
            context.unregisterReceiver(foundReceiver)
            receiverRegistered = false
        }
    }
}
