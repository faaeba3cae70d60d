// Stand-in for Flutter's channels (BinaryMessenger, MethodChannel, MethodCall, PluginRegistry),
// which no registry here serves. Calls cross as MethodCall objects, not as encoded bytes.
package io.flutter.plugin.common

import android.content.Intent

/** The host's end of the channels. */
interface BinaryMessenger {
    /** Takes a call that the plug-in makes back to the host. */
    fun send(channel: String, call: MethodCall)

    /** Keeps the handler that the host's calls on this channel go to; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * No codec is used, so any argument object gets through, where Flutter's standard codec throws
     * on types it cannot encode.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray
        ): Boolean
    }
}
