// Stand-in for Flutter's embedding (the host engine, not rebuilt here): the messenger between the
// native plugins and the Dart side. Messages pass as objects, the way Flutter's standard codec hands
// them over; the Dart side (the README's example, the tests) sends calls with send() and receives
// native calls and events through dartHandler and dartEvents.
package io.flutter.plugin.common

open class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    private val sinks = HashMap<String, EventChannel.EventSink>()

    /** Native -> Dart method calls: (channel, method, arguments) -> reply. */
    var dartHandler: (String, String, Any?) -> Any? = { _, _, _ -> null }
    /** Events that native code sends on a listened event channel: (channel, event); endOfStream sends null. */
    var dartEvents: (String, Any?) -> Unit = { _, _ -> }

    /** Dart -> native: a method call on a plugin's channel. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    /** Dart starts listening to an event channel. */
    fun listen(channel: String, arguments: Any? = null) {
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) = dartEvents(channel, event)
            // Only errorMessage reaches Dart here, while Flutter's sink delivers code, message and
            // details as a PlatformException.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = dartEvents(channel, errorMessage)
            override fun endOfStream() = dartEvents(channel, null)
        }
        sinks[channel] = sink
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    /** Dart stops listening to an event channel. */
    fun cancel(channel: String, arguments: Any? = null) {
        sinks.remove(channel)
        streamHandlers[channel]?.onCancel(arguments)
    }
}
