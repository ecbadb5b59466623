package app.store

import android.content.Intent
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import prcj.common.MainActivity
import standin.Dart
import standin.Device
import standin.Standins

/** Starts the app as the host does (Appl, then MainActivity with its engine) and plays the Dart side. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var dart: Dart
    val activity: MainActivity get() = controller.get()
    val db: Database get() = AppHelper.getDatabase(activity)

    open fun launchIntent(): Intent? = null

    @Before
    fun launch() {
        // The device and server set-up must come before the activity is built, because setup()
        // configures the engine.
        Device.install()
        hub.pointApp()
        controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent()).setup()
        // Talks over the engine's messenger, so it can only be made after setup().
        dart = Dart(activity.flutterEngine.binaryMessenger)
    }

    @After
    fun finish() {
        // Closed after each test so no open handle carries into the next one.
        AppHelper.getDatabase(activity).close()
    }

    /** A call whose reply is the Codec map {rc, msg, data}. */
    @Suppress("UNCHECKED_CAST")
    fun call(channel: String, method: String, args: Map<String, Any?>? = null): HashMap<String, Any?> =
        dart.call(channel, method, args?.let { HashMap(it) }) as HashMap<String, Any?>

    /** The data of a call that must succeed. */
    fun ok(channel: String, method: String, args: Map<String, Any?>? = null): Any? {
        val reply = call(channel, method, args)
        // rc is compared as a Long because Codec decodes every integer as Long.
        if (reply["rc"] != 0L) throw AssertionError("$channel.$method answered $reply")
        return reply["data"]
    }

    companion object {
        /**
         * Lazy, so one set is shared by every test in the run.
         */
        val hub by lazy { Standins() }
    }
}
