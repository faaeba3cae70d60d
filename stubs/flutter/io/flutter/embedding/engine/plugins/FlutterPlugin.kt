// Stand-in for Flutter's embedding (FlutterPlugin), which no registry here serves: Flutter's
// engine is the host that loads the plug-in. Only what the plug-in uses is here.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's real binding also carries the engine and assets.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
