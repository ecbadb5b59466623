// Stand-in for the Dart side of the app (the Flutter UI is not in this project): sends method
// calls on the plugins' channels through the engine's messenger and waits for their replies,
// and keeps the calls and events that native code sends to Dart.
package standin

import android.os.Looper
import app.store.Codec
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf

class Dart(private val messenger: BinaryMessenger, private val print: Boolean = false) {
    /** Native -> Dart calls: (channel, method, arguments). */
    val calls = ArrayList<Triple<String, String, Any?>>()
    /** Events on listened channels: (channel, event). */
    val events = ArrayList<Pair<String, Any?>>()

    init {
        messenger.dartHandler = { channel, method, args ->
            synchronized(calls) { calls.add(Triple(channel, method, args)) }
            if (print) println("  <- $channel.$method ${show(args)}")
            null
        }
        messenger.dartEvents = { channel, event ->
            synchronized(events) { events.add(channel to event) }
            if (print) println("  <~ $channel ${show(event)}")
        }
    }

    /** Sends a call and runs the main looper until the reply comes; a reply of bytes is decoded with Codec. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 30000): Any? {
        val reply = AtomicReference<Any?>(NONE)
        messenger.send(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(if (result is ByteArray) Codec.decodeValue(result) else result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply.set("error $errorCode $errorMessage")
            override fun notImplemented() = reply.set("notImplemented")
        })
        idleUntil(timeoutMs) { reply.get() !== NONE }
        return reply.get()
    }

    fun listen(channel: String) = messenger.listen(channel)

    fun cancel(channel: String) = messenger.cancel(channel)

    /** Runs the main looper until cond holds. */
    fun idleUntil(timeoutMs: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("no answer in $timeoutMs ms")
            Thread.sleep(5)
        }
    }

    companion object {
        private val NONE = Any()

        fun show(value: Any?): String = when (value) {
            is ByteArray -> "<${value.size} bytes>"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is Array<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
    }
}
