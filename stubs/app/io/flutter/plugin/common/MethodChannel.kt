// Stand-in for Flutter's embedding (the host engine): a named method channel on the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * Replies synchronously, always through success; Flutter replies asynchronously and can also
     * report error or notImplemented.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        callback?.success(messenger.dartHandler(name, method, arguments))
    }
}
