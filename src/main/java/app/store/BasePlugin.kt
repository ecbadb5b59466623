/*
 * Gives Flutter platform plugins a shared base. A method channel named after the plugin sends each
 * incoming call to a handler found by method name, and replies go back as byte arrays of a
 * serialized Result. Subclasses register their handlers in initialize(), which runs during engine
 * attachment after the channel exists. The built-in AddListener and RemoveListener handlers manage
 * per-name event channels whose sinks let native code push events to Dart. Activity bindings are
 * tracked apart from the engine binding, and the companion offers a blocking server POST and a
 * reachability ping.
 */
package app.store

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.jvm.internal.CallableReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import prcj.common.Appl

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
abstract class BasePlugin(private val pluginName: String) : FlutterPlugin, MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener, ActivityAware {
    private var flutterBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Maps a Dart method name to its handler; registering the same name again replaces the earlier
     * handler.
     */
    private val methodHandlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()
    private val eventChannels = HashMap<String, EventChannel>()
    /**
     * Holds at most one live sink per listener name. It is filled when the Dart side starts
     * listening and left public so subclasses can emit events.
     */
    val eventSinks = HashMap<String, EventChannel.EventSink>()
    lateinit var channel: MethodChannel
    /**
     * Overwritten at the start of every call, so it only refers to the most recent call's reply.
     */
    lateinit var result: MethodChannel.Result
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterBinding = binding
        channel = MethodChannel(binding.binaryMessenger, pluginName)
        channel.setMethodCallHandler(this)
        // Runs after the channel is created, so subclasses may use it. The built-ins register
        // afterwards, so a subclass handler named AddListener or RemoveListener is replaced.
        initialize()
        registerMethod(::AddListener)
        registerMethod(::RemoveListener)
    }

    abstract fun initialize()

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the binding is cleared; the channel and the registered handlers stay in place.
        flutterBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Registration is undone in both detach callbacks before the binding is dropped, so
        // reattaching never adds this listener twice.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false reports the result as unhandled unless a subclass overrides this.
        return false
    }

    val context: Context
        get() = flutterBinding?.applicationContext!!
    val contentResolver: ContentResolver
        get() = context.contentResolver!!
    val database: Database
        get() = AppHelper.getDatabase(context)
    /**
     * Throws while no activity is attached; callers should check hasActivity first.
     */
    val activity: Activity
        get() = activityBinding?.activity!!
    val hasActivity: Boolean
        get() = activityBinding != null

    /**
     * Replies on the main dispatcher so background work can answer the channel. The catch only
     * covers scheduling the coroutine, not failures inside it.
     */
    fun okMain(result: MethodChannel.Result, data: Any?) {
        try {
            GlobalScope.launch(Dispatchers.Main) {
                result.success(Result.successWithData(data).toBytes())
            }
        } catch (ex: Throwable) {
            AppUtils.logException(ex)
        }
    }

    /**
     * A code of 0 sends the data as a success. Any other code sends only the message, which must
     * be non-null: Result(3, "denied", x) replies with error "denied" and drops x.
     */
    fun rsltMain(result: MethodChannel.Result, rslt: Result = Result.success()) {
        try {
            GlobalScope.launch(Dispatchers.Main) {
                if (rslt.code == 0) {
                    replyValue(result, rslt.data)
                } else {
                    replyErrorMsg(result, rslt.message!!)
                }
            }
        } catch (e: Throwable) {
            AppUtils.logException(e)
        }
    }

    fun replyRslt(result: MethodChannel.Result, rslt: Result) {
        try {
            // Sends the Result as it is, code and data included, unlike rsltMain.
            replyBytes(result, rslt.toBytes())
        } catch (e: Throwable) {
            AppUtils.logException(e)
        }
    }

    fun replyBytes(result: MethodChannel.Result, res: ByteArray) {
        try {
            // Every reply path ends here. Errors also go through success(), so the Dart side tells
            // them apart by the decoded code.
            result.success(res)
        } catch (ex: Throwable) {
            AppUtils.logException(ex)
        }
    }

    fun replyErrorMsg(result: MethodChannel.Result, msg: String) {
        try {
            replyBytes(result, Result.error(msg).toBytes())
        } catch (ex: Throwable) {
            AppUtils.logException(ex)
        }
    }

    fun replyException(result: MethodChannel.Result, ex: Throwable) {
        try {
            replyBytes(result, Result.fromThrowable(ex).toBytes())
        } catch (ex2: Throwable) {
            AppUtils.logException(ex2)
        }
    }

    fun AddListener(call: MethodCall, result: MethodChannel.Result) {
        // A missing name throws here; onMethodCall catches it and replies with the exception.
        val name = call.argument<String>("name")!!
        var eventChannel = eventChannels[name]
        if (eventChannel == null) {
            // The channel name is the plugin name joined directly to the listener name, e.g. "x/"
            // + "progress" gives "x/progress".
            eventChannel = EventChannel(flutterBinding?.binaryMessenger, pluginName + name)
            eventChannels[name] = eventChannel
        }
        // The stream handler is replaced on every call, even when the channel already existed.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                // Both entries are dropped, so the next AddListener for this name builds a fresh
                // channel.
                eventSinks.remove(name)
                eventChannels.remove(name)
            }

            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                try {
                    val sink = eventSinks[name]
                    // A sink that is already registered is ended before the new one takes its
                    // place, so the older Dart subscription completes.
                    sink?.endOfStream()
                    eventSinks[name] = eventSink
                } catch (ex: Throwable) {
                    AppUtils.logException(ex)
                }
            }
        })
        replyValue(result)
    }

    fun RemoveListener(call: MethodCall, result: MethodChannel.Result) {
        val name = call.argument<String>("name")!!
        val sink = eventSinks[name]
        // Ending the stream tells the Dart side that no more events follow for this name.
        sink?.endOfStream()
        eventSinks.remove(name)
        eventChannels.remove(name)
        replyValue(result)
    }

    /**
     * Sends a one-way call from native code to Dart on the main thread. Success and error answers
     * are ignored, and only notImplemented is logged.
     */
    fun invokeMethod(methodName: String, data: Any?) {
        try {
            GlobalScope.launch(Dispatchers.Main) {
                channel.invokeMethod(methodName, data,
                    object : MethodChannel.Result {
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                        override fun success(res: Any?) {}
                        override fun notImplemented() {
                            AppUtils.logError("notImplemented $pluginName $methodName")
                        }
                    })
            }
        } catch (ex: Throwable) {
            AppUtils.logException(ex)
        }
    }

    fun replyValue(result: MethodChannel.Result, data: Any? = null) {
        try {
            replyBytes(result, Result.successWithData(data).toBytes())
        } catch (ex: Throwable) {
            AppUtils.logException(ex)
        }
    }

    // Handlers are keyed by the referenced function's name, which is the method name the Dart side calls
    fun registerMethod(method: (MethodCall, MethodChannel.Result) -> Unit) {
        // The cast succeeds only for function references such as ::Foo; a plain lambda throws
        // ClassCastException, so use the overload that takes a name.
        methodHandlers[(method as CallableReference).name] = method
    }

    fun registerMethod(name: String, method: (MethodCall, MethodChannel.Result) -> Unit) {
        methodHandlers[name] = method
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Stored before dispatch so handlers can reach the current reply through the field.
        this.result = result
        try {
            val methodName = call.method
            val handler = methodHandlers[methodName]
            if (handler == null)
                // An unknown method is answered with an exception Result instead of
                // notImplemented, so Dart receives bytes in every case.
                replyException(result, Error("$methodName is not implemented"))
            else
                handler(call, result)
        } catch (e: Throwable) {
            AppUtils.logException(e)
            // Failures thrown synchronously by a handler are logged and sent back as an exception
            // Result.
            replyException(result, e)
        }
    }

    companion object {
        /**
         * Performs blocking network I/O, so it must run off the main thread. Every outcome,
         * including thrown exceptions, comes back as a Result.
         */
        fun callServer(apiName: String, methodName: String, body: Any?): Result {
            try {
                // apiName and methodName go into the query string unencoded, so they must already
                // be safe to use there.
                val url = URL("${Appl.serverUrl}api?apiName=$apiName&methodName=$methodName")
                val params = Codec.encode(body)
                val httpConn = url.openConnection() as HttpURLConnection
                httpConn.requestMethod = "POST"
                httpConn.setRequestProperty("applId", Appl.applId())
                httpConn.setRequestProperty("compress", "NY")
                httpConn.setRequestProperty("Content-Type", "application/octet-stream")
                httpConn.doOutput = true // Send the post body
                httpConn.doInput = true
                try {
                    httpConn.outputStream.write(params)
                } catch (ex: Throwable) {
                    AppUtils.logError("Server communication error: $url")
                    AppUtils.logError(ex.message)
                    // Certificate-related messages are passed through word for word so callers can
                    // show them; any other write failure becomes a generic message.
                    if (ex.message != null && ex.message!!.contains("cert"))
                        return Result.error(ex.message)
                    return Result.error("Server communication error")
                }
                var rslt: Result
                val responseCode: Int = httpConn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is gunzipped only when the response header compress equals "Y"; any
                    // other value or a missing header means raw bytes.
                    val compressed = ("Y" == httpConn.getHeaderField("compress"))
                    val inputStream: InputStream = httpConn.inputStream
                    val content =
                        (if (compressed)
                            AppUtils.gunzip(inputStream)
                        else
                            AppUtils.readAllBytes(inputStream)
                                )
                    // The decoded body must be a map holding rc, msg and data. Anything else fails
                    // the cast, and the outer catch turns that into an error Result.
                    val map = Codec.decodeValue(content) as HashMap<String, Any>
                    val rc = AppUtils.getInt(map, "rc")
                    val msg = AppUtils.getString(map, "msg")
                    val data = map["data"]
                    rslt = Result(rc, msg, data)
                } else {
                    AppUtils.logError("CallServer $url rc: $responseCode")
                    // Any non-200 status becomes an error carrying the status code, e.g.
                    // "CallServer error. Code: 500".
                    rslt = Result.error("CallServer error. Code: $responseCode")
                }
                return rslt
            } catch (e: Throwable) {
                AppUtils.logException(e)
                return Result.fromThrowable(e)
            }
        }

        /**
         * The data field reports reachability: 0 if the ping returns 200, 1 with no network
         * connection, 2 for a timeout, an I/O failure or any other status.
         */
        fun ping(context: Context): Result {
            return try {
                val n = AppUtils.getNetworkInfo(context)
                if (AppUtils.getBoolean(n, "connected")) {
                    val url = URL("${Appl.serverUrl}ping")
                    val httpConn = url.openConnection() as HttpURLConnection
                    httpConn.requestMethod = "GET"
                    // Only the connect timeout is set here; no read timeout is configured.
                    httpConn.connectTimeout = 500
                    Result.successWithData(if (httpConn.responseCode == HttpURLConnection.HTTP_OK) 0 else 2)
                } else {
                    Result.successWithData(1)
                }
            } catch (ex: SocketTimeoutException) {
                Result.successWithData(2)
            } catch (ex: IOException) {
                Result.successWithData(2)
            } catch (ex: Throwable) {
                // Errors that are not I/O errors become an error Result, not a status code.
                Result.fromThrowable(ex)
            }

        }
    }
}
