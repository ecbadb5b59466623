// Stand-in for Flutter's embedding (the host engine): holds the messenger and the plugins, and
// attaches them to the engine and to the activity.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger)
    var activityBinding: ActivityPluginBinding? = null
        private set
    val plugins = Plugins()

    inner class Plugins {
        val list = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            // A second plugin of the same class is added too, where Flutter's registry warns and
            // skips it.
            list.add(plugin)
            plugin.onAttachedToEngine(pluginBinding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }
    }

    fun attachToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        for (plugin in plugins.list) (plugin as? ActivityAware)?.onAttachedToActivity(binding)
    }

    fun detachFromActivity() {
        for (plugin in plugins.list) (plugin as? ActivityAware)?.onDetachedFromActivity()
        activityBinding = null
    }
}
