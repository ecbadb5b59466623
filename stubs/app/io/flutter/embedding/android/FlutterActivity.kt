// Stand-in for Flutter's embedding (the host engine): the activity that owns the engine, lets the
// app add its plugins and hands activity and permission results to the plugins' listeners.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        flutterEngine.attachToActivity(ActivityPluginBinding(this))
        configureFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        flutterEngine.detachFromActivity()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listeners = flutterEngine.activityBinding?.activityResultListeners ?: return
        // Stops at the first listener that returns true, unlike Flutter's engine, which calls
        // every listener and combines their answers.
        for (listener in ArrayList(listeners)) if (listener.onActivityResult(requestCode, resultCode, data)) break
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val listeners = flutterEngine.activityBinding?.permissionsResultListeners ?: return
        for (listener in ArrayList(listeners)) if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) break
    }
}
