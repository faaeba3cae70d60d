// Stand-in for Flutter's embedding (ActivityAware, ActivityPluginBinding), which no registry here
// serves. The host implements ActivityPluginBinding: it keeps the listeners and hands them the
// answers to the activity's requests.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Flutter's real binding also offers the lifecycle and other listener hooks.
 */
interface ActivityPluginBinding {
    val activity: Activity
    fun addActivityResultListener(listener: ActivityResultListener)
    fun removeActivityResultListener(listener: ActivityResultListener)
    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
}
