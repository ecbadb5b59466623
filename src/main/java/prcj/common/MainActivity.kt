/*
 * Hosts the Flutter engine and registers the app's plugins on it. Intents and native-to-Dart calls
 * all go through the one BasicPlugin kept as a field. The companion's running refers to the live
 * activity from its onCreate until its onDestroy.
 */
package prcj.common

import android.content.Intent
import android.os.Bundle
import app.store.AppHelper
import app.store.BasicPlugin
import app.store.ContentPlugin
import app.store.DbPlugin
import app.store.GooglePlugin
import app.store.OneDrivePlugin
import app.store.P2pPlugin
import app.store.PhotoSharePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private val basicPlugin = BasicPlugin()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(basicPlugin)
        flutterEngine.plugins.add(ContentPlugin())
        flutterEngine.plugins.add(DbPlugin(AppHelper.getDatabase(this)))
        flutterEngine.plugins.add(GooglePlugin())
        flutterEngine.plugins.add(OneDrivePlugin())
        flutterEngine.plugins.add(P2pPlugin())
        flutterEngine.plugins.add(PhotoSharePlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = this
        // true marks the launch intent; onNewIntent passes false.
        basicPlugin.handleIntent(intent, true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later getIntent calls see the new intent instead of the launch one.
        setIntent(intent)
        basicPlugin.handleIntent(intent, false)
    }

    override fun onDestroy() {
        // Cleared only if it still refers to this instance, so a newer activity that already set
        // itself is kept.
        if (running === this) running = null
        super.onDestroy()
    }

    /** Calls a method of the Dart side. */
    fun invokeFlutterMethod(name: String, args: Any?) {
        basicPlugin.invokeMethod(name, args)
    }

    companion object {
        var running: MainActivity? = null
    }
}
