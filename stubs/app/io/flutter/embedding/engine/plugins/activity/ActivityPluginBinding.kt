// Stand-in for Flutter's embedding (the host engine): the activity and its result listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    val permissionsResultListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    /**
     * Adding a listener twice keeps both; Flutter's binding keeps listeners in a set.
     */
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) { activityResultListeners.add(listener) }
    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) { activityResultListeners.remove(listener) }
    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) { permissionsResultListeners.add(listener) }
}
