/*
 * Bridges a Flutter method channel to Android services. initialize registers each handler by
 * function reference. Each handler reads named arguments from the MethodCall and does its work
 * either inline or in a GlobalScope coroutine on Dispatchers.Default. It then answers through
 * replyValue, replyRslt or rsltMain. Incoming intents are handled too: shared items are merged
 * into the "receiveIntent" settings map, and link or redirect codes are forwarded to Flutter
 * through MainActivity.invokeFlutterMethod. A permission request keeps its pending result until
 * onRequestPermissionsResult answers it, which depends on the listener being added in
 * onAttachedToActivity.
 */
package app.store

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import worker.HandlerRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import prcj.common.Appl
import prcj.common.MainActivity

/**
 * Implements the permission-result listener so that a pending AskPermission call can be answered
 * once the system dialog closes.
 */
class BasicPlugin : BasePlugin("BasicPlugin"), PluginRegistry.RequestPermissionsResultListener {

    /**
     * Only handlers listed here are registered, including the private AskPermission and
     * HasPermission. A new handler method must be added to this list as well.
     */
    override fun initialize() {
        registerMethod(::PingServer)
        registerMethod(::CallServer)
        registerMethod(::Log)
        registerMethod(::Toast)
        registerMethod(::GetDeviceInfo)
        registerMethod(::BackgroundServiceWake)
        registerMethod(::ProcessHttpRequest)
        registerMethod(::GetExternalMediaDir)
        registerMethod(::GetExternalStorageDir)
        registerMethod(::GetMimeType)
        registerMethod(::AskPermission)
        registerMethod(::HasPermission)
        registerMethod(::Logcat)
        registerMethod(::SendIntent)
        registerMethod(::GetAddressByLocation)
        registerMethod(::SendNotification)
        registerMethod(::WriteZipEntry)
        registerMethod(::GetZipEntryBytes)
        registerMethod(::IsZipEncrypted)
        registerMethod(::CheckZipPassword)
        registerMethod(::Encrypt)
        registerMethod(::Decrypt)
        registerMethod(::GetUUID)
    }

    /**
     * Replies with no value as soon as wake returns, without waiting for any work the wake
     * triggers.
     */
    fun BackgroundServiceWake(call: MethodCall, result: MethodChannel.Result) {
        HandlerRegistry.wake(context)
        replyValue(result)
    }

    /**
     * Arguments marked with !! are read before the launch, so a missing api_name or method_name
     * throws on the calling thread. data may be null and is passed through as is.
     */
    fun CallServer(call: MethodCall, result: MethodChannel.Result) {
        val apiName = call.argument<String>("api_name")!!
        val methodName = call.argument<String>("method_name")!!
        val data = call.argument<Any>("data")
        GlobalScope.launch(Dispatchers.Default) {
            val value = callServer(apiName, methodName, data)
            rsltMain(result, value)
        }
    }

    /**
     * Inverse of Encrypt: takes the bytes produced by ZipCache.encryptToBytes and returns text.
     * The work runs on the calling thread.
     */
    fun Decrypt(call: MethodCall, result: MethodChannel.Result) {
        val data = call.argument<ByteArray>("data")!!
        val password = call.argument<String>("password")!!
        val value = ZipCache.extractText(data, password)
        replyValue(result, value)
    }

    /**
     * Takes a string and returns encrypted bytes, which Decrypt turns back into text given the
     * same password.
     */
    fun Encrypt(call: MethodCall, result: MethodChannel.Result) {
        val data = call.argument<String>("data")!!
        val password = call.argument<String>("password")!!
        val value = ZipCache.encryptToBytes(data, password)
        replyValue(result, value)
    }

    /**
     * password is optional and passed as null when absent.
     */
    fun CheckZipPassword(call: MethodCall, result: MethodChannel.Result) {
        val zipPath = call.argument<String>("zip_path")!!
        val entryName = call.argument<String>("entry_name")!!
        val password = call.argument<String>("password")
        val value = ZipCache.verifyPassword(zipPath, entryName, password)
        replyValue(result, value)
    }

    /**
     * Both coordinates are required. The lookup runs off the calling thread because
     * Geocoder.getFromLocation blocks.
     */
    fun GetAddressByLocation(call: MethodCall, result: MethodChannel.Result) {
        val latitude = call.argument<Double>("latitude")!!
        val longitude = call.argument<Double>("longitude")!!
        GlobalScope.launch(Dispatchers.Default) {
            // A failed lookup (no network, for one) is answered as an error
            val rslt = try { reverseGeocode(latitude, longitude) } catch (t: Throwable) { Result.fromThrowable(t) }
            rsltMain(result, rslt)
        }
    }

    /**
     * version is the integer SDK level rather than a release name. androidId is read from the
     * secure settings of the current user.
     */
    fun GetDeviceInfo(call: MethodCall, result: MethodChannel.Result) {
        val map = HashMap<String, Any>()
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        map["androidId"] = androidId
        map["device"] = Build.DEVICE
        map["model"] = Build.MODEL
        map["manufacturer"] = Build.MANUFACTURER
        map["brand"] = Build.BRAND
        map["version"] = Build.VERSION.SDK_INT
        map["applId"] = Appl.applId()
        replyValue(result, map)
    }

    /**
     * AppUtils already returns a Result here, so it is passed on unchanged. GetExternalStorageDir
     * instead wraps a raw path in successWithData.
     */
    fun GetExternalMediaDir(call: MethodCall, result: MethodChannel.Result) {
        val name = call.argument<String>("name")!!
        replyRslt(result, AppUtils.getExternalMediaDir(context, name))
    }

    fun GetExternalStorageDir(call: MethodCall, result: MethodChannel.Result) {
        val name = call.argument<String>("name")!!
        val path = AppUtils.getExternalFilesDir(context, name)
        replyRslt(result, Result.successWithData(path))
    }

    /**
     * The MIME type is derived from the given name and wrapped as successful data whatever
     * AppUtils returns.
     */
    fun GetMimeType(call: MethodCall, result: MethodChannel.Result) {
        val name = call.argument<String>("name")!!
        val mime = AppUtils.getMimeType(name)
        replyRslt(result, Result.successWithData(mime))
    }

    fun GetUUID(call: MethodCall, result: MethodChannel.Result) {
        replyValue(result, AppUtils.randomUuid())
    }

    /**
     * password is optional. The entry's raw bytes are sent back as the reply value.
     */
    fun GetZipEntryBytes(call: MethodCall, result: MethodChannel.Result) {
        val zipPath = call.argument<String>("zip_path")!!
        val entryName = call.argument<String>("entry_name")!!
        val password = call.argument<String>("password")
        val bytes = ZipCache.readEntryBytes(zipPath, entryName, password)
        replyValue(result, bytes)
    }

    /**
     * Needs only the archive path, with no entry name or password.
     */
    fun IsZipEncrypted(call: MethodCall, result: MethodChannel.Result) {
        val zipPath = call.argument<String>("zip_path")!!
        val value = ZipCache.isEncrypted(zipPath)
        replyValue(result, value)
    }

    /**
     * Every message is written through logError, whatever its content.
     */
    fun Log(call: MethodCall, result: MethodChannel.Result) {
        val msg = call.argument<String>("msg")!!
        AppUtils.logError(msg)
        replyValue(result)
    }

    fun Logcat(call: MethodCall, result: MethodChannel.Result) {
        replyRslt(result, AppUtils.getLogcat())
    }

    /**
     * Takes no arguments and pings using the plugin's context.
     */
    fun PingServer(call: MethodCall, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.Default) {
            val value = ping(context)
            rsltMain(result, value)
        }
    }

    /**
     * The arguments arrive as one byte array encoded by Codec, not as a channel map. They are
     * decoded on the calling thread before the request is launched. requestMethod and url go
     * through getNonNullString, queryParams and headers through getMap, and bytes is an optional
     * body.
     */
    fun ProcessHttpRequest(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val map = Codec.decodeValue(call.arguments as ByteArray) as HashMap<String, Any>
        val requestMethod = AppUtils.getNonNullString(map, "requestMethod")
        val url = AppUtils.getNonNullString(map, "url")
        val params = AppUtils.getMap(map, "queryParams")
        val headers = AppUtils.getMap(map, "headers")
        val bytes = map["bytes"] as ByteArray?
        GlobalScope.launch(Dispatchers.Default) {
            val rslt = AppUtils.request(requestMethod, url, params, headers, bytes)
            rsltMain(result, rslt)
        }
    }

    /**
     * Every argument is optional. A null url gives an intent with only an action, and a null
     * action is passed to the Intent constructor unchanged.
     */
    fun SendIntent(call: MethodCall, result: MethodChannel.Result) {
        val action = call.argument<String>("action")
        val fileName = call.argument<String>("file_name")
        val fileList = call.argument<ArrayList<String>>("file_list")
        val chooserTitle = call.argument<String>("chooser_title")
        val message = call.argument<String>("message")
        val url = call.argument<String>("url")
        var mimeType = call.argument<String>("mime_type")
        val packageName = call.argument<String>("package_name")
        val intent = if (url == null) Intent(action) else Intent(action, Uri.parse(url))
        var fileUri: Uri? = null

        // getUriForFile throws IllegalArgumentException when a file lies outside the paths
        // configured for this provider authority.
        val authority = Appl.applId() + ".fileprovider"
        if (fileName != null) {
            val file = File(fileName)
            fileUri = FileProvider.getUriForFile(activity, authority, file)
        }
        var fileUriList: ArrayList<Uri>? = null
        // Each listed path is converted the same way, and the list is later sent as a multi-item
        // EXTRA_STREAM.
        if (fileList != null) {
            fileUriList = ArrayList<Uri>()
            for (fn in fileList) {
                val file = File(fn)
                val u = FileProvider.getUriForFile(activity, authority, file)
                fileUriList.add(u)
            }
        }

        // A message without a mime_type defaults to text/plain. For example, message "hi" alone
        // gives EXTRA_TEXT "hi" and type text/plain.
        if (message != null) {
            if (mimeType == null)
                mimeType = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, message)
        }
        // Data and type are set together, as setting one alone clears the other.
        if (mimeType != null) {
            // The type is also copied into a plain "mimeType" extra for receivers that read it
            // from there.
            intent.putExtra("mimeType", mimeType)
            intent.setDataAndType(intent.data, mimeType)
        }
        // For a single file, the data becomes the file URI while the type set above is kept.
        if (fileUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            if (fileName != null)
                intent.setDataAndType(fileUri, intent.type)
        }
        if (fileUriList != null) {
            // EXTRA_STREAM is the same key used for a single file, so when both file_name and
            // file_list are given, this list replaces the single URI.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUriList)
        }
        // Restricts the intent to the given package when one is named.
        if (packageName != null)
            intent.`package` = packageName
        // Without file_name the intent starts directly. With it, the intent gets URI read and
        // write grant flags and is wrapped in a chooser titled chooser_title.
        if (fileName == null) {
            activity.startActivity(intent)
        } else {
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.flags = flags
            val chooser = Intent.createChooser(intent, chooserTitle)
            activity.startActivity(chooser)
        }
        // The reply is sent once startActivity returns, not when the target activity finishes.
        replyValue(result)
    }

    fun SendNotification(call: MethodCall, result: MethodChannel.Result) {
        val title = call.argument<String>("title")!!
        val msg = call.argument<String>("msg")!!
        val actionTitle = call.argument<String>("action_title")
        val action = call.argument<String>("action")
        val cmd = call.argument<HashMap<String, Any>>("cmd")
        val lines = call.argument<ArrayList<String>>("lines")
        // max and progress default to 0, and a max of 0 shows no progress bar.
        val max = call.argument<Int>("max") ?: 0
        val progress = call.argument<Int>("progress") ?: 0
        showNotification(title, msg, actionTitle, action, cmd, lines, max, progress)
        replyValue(result)
    }

    fun Toast(call: MethodCall, result: MethodChannel.Result) {
        val msg = call.argument<String>("msg")!!
        // duration is required and passed to showToast unchanged.
        val duration = call.argument<Int>("duration")!!
        AppHelper.showToast(context, msg, duration)
        replyValue(result)
    }

    fun WriteZipEntry(call: MethodCall, result: MethodChannel.Result) {
        val zipPath = call.argument<String>("zip_path")!!
        val entryName = call.argument<String>("entry_name")!!
        val password = call.argument<String>("password")
        val entry = call.argument<String>("entry_data")!!
        // recreate defaults to false when absent. The entry data is sent as a string.
        val recreate = call.argument<Boolean>("recreate")?:false
        ZipCache.writeEntry(zipPath, entryName, password, entry, recreate)
        replyValue(result)
    }

    /**
     * Requests at most one address and keeps up to five address lines (indexes 0 to 4), stopping
     * at the first null. When nothing is found, it still succeeds with an empty map.
     */
    fun reverseGeocode(latitude:Double, longitude:Double) : Result {
        val map = HashMap<String, Any>()
        val gcd = Geocoder(context, Locale.getDefault())
        val addresses = gcd.getFromLocation(latitude, longitude, 1)
        if (addresses != null && addresses.size > 0) {
            val addressList = ArrayList<String>()
            val address = addresses[0]
            for (i in 0..4) {
                val addressLine = address.getAddressLine(i)
                if (addressLine == null)
                    break
                addressList.add(addressLine)
            }
            map["addr"] = addressList
            // Example: locality "Springfield" with subLocality "Downtown" gives "Springfield -
            // Downtown". subLocality alone gives "Downtown", and neither leaves "area" unset.
            val area = address.subLocality
            // "locality - subLocality", or the one of the two that is set
            var city = address.locality
            if (area != null) {
                city = if (city == null) area else "$city - $area"
            }
            if (city != null)
                map["area"] = city
        }
        return Result.successWithData(map)
    }

    /**
     * Returns true when the intent was consumed. Share actions are checked first, then the data
     * URI against the shared-link pattern, then the two auth redirect prefixes. Any exception is
     * logged and yields false.
     */
    fun handleIntent(intent: Intent?, initialSetup: Boolean): Boolean {
        if (intent == null)
            return false
        try {
            val action = intent.action
            if (action == Intent.ACTION_SEND_MULTIPLE || action == Intent.ACTION_SEND) {
                storeIntentData(intent, initialSetup)
                return true
            }
            val uri = intent.data
            if (uri != null) {
                val uriString = uri.toString()
                // The match is a substring test anywhere in the URI. It returns true even when
                // there is no uuid parameter, so nothing is forwarded in that case.
                if (uriString.indexOf("links.example/shared") != -1) {
                    val uuid = uri.getQueryParameter("uuid")
                    if (uuid != null)
                        (activity as MainActivity).invokeFlutterMethod("receiveIntent", mapOf("action" to "uuid", "uuid" to uuid))
                    return true
                }
                // The auth code is taken from the "code" query parameter. A matching URI without
                // one is still treated as handled.
                if (uriString.startsWith(DropboxPlugin.redirectUri())) {
                    val authCode = uri.getQueryParameter("code")
                    if (authCode != null)
                        (activity as MainActivity).invokeFlutterMethod(
                            "receiveIntent",
                            mapOf("action" to "dropboxAuth", "authCode" to authCode)
                        )
                    return true
                }
                if (uriString.startsWith(OneDrivePlugin.redirectUri())) {
                    val authCode = uri.getQueryParameter("code")
                    if (authCode != null)
                        (activity as MainActivity).invokeFlutterMethod(
                            "receiveIntent",
                            mapOf("action" to "oneDriveAuth", "authCode" to authCode)
                        )
                    return true
                }
            }
        } catch (t: Throwable) {
            AppUtils.logException(t)
        }
        return false
    }

    /**
     * New items are merged into the map already stored under "receiveIntent", so shares build up
     * until they are read. Each item is keyed by its path, and a repeated path overwrites the
     * earlier entry.
     */
    fun storeIntentData(intent: Intent, initialSetup: Boolean) {
        val uriList = AppUtils.extractSharedUris(intent)
        if (uriList.size == 0)
            return
        val map = database.settings().getMap("receiveIntent") ?: HashMap()
        for (uri in uriList) {
            val v: Any
            var path = uri
            if (uri.startsWith("text://")) {
                val text = uri.substring(7)
                v = mapOf("plain_text" to text, "typ" to 4)
            } else {
                val value = AppUtils.getUriFileInfo(uri)
                val m = value.data as HashMap<String, Any>
                // When the file info reports a local copy, that local path becomes the key instead
                // of the original URI.
                if (m.get("local_path") != null)
                    path = m["local_path"] as String
                if (!value.isSuccess())
                    continue
                v = value.data!!
            }
            map[path] = v
        }
        database.settings().putMap("receiveIntent", map)
        // During initial setup the items are only stored. Otherwise Flutter gets a receiveItems
        // action telling it to read them.
        if (!initialSetup)
            (activity as MainActivity).invokeFlutterMethod("receiveIntent", mapOf("action" to "receiveItems"))
    }

    /**
     * Without this listener, onRequestPermissionsResult is never called and an AskPermission
     * request would get no reply.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        super.onAttachedToActivity(binding)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * A bare name gets the prefix, so "CAMERA" becomes "android.permission.CAMERA". An already
     * granted permission is answered true at once. Otherwise the request uses code 53005, the same
     * value onRequestPermissionsResult checks.
     */
    private fun AskPermission(call: MethodCall, result: MethodChannel.Result) {
        var permission = call.argument<String>("permission")!!
        // bare names get the android.permission. prefix
        if (!permission.contains("."))
            permission = "android.permission.$permission"
        val grant = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        if (grant) {
            replyValue(result, grant)
            return
        }
        // the reply is sent from onRequestPermissionsResult
        this.result = result
        ActivityCompat.requestPermissions(activity, arrayOf(permission), 53005)
    }

    /**
     * Only checks the current state and never shows a request dialog.
     */
    private fun HasPermission(call: MethodCall, result: MethodChannel.Result) {
        var permission = call.argument<String>("permission")!!
        if (!permission.contains("."))
            permission = "android.permission.$permission"
        val grant = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        replyValue(result, grant)
    }

    /**
     * Requests with any other code are left for other listeners by returning false. The grant is
     * re-read from the system for the first permission, not taken from grantResults, so the reply
     * reflects the actual state even if grantResults is null. An interrupted request (empty
     * arrays) is a cancellation and answers false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray?): Boolean {
        if (requestCode != 53005)
            return false
        val grant = permissions.isNotEmpty() && ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED
        rsltMain(result, Result.successWithData(grant))
        return true
    }

    companion object {
        /**
         * Lives in the companion so it can run without a plugin instance, using the application
         * context. The channel id is the application id. The fixed notification id 1 means each
         * call replaces the previous notification.
         */
        fun showNotification(
            title: String, msg: String, actionTitle: String?, action: String?,
            cmd: HashMap<String, Any>?, lines: List<String>?, max: Int, progress: Int
        ) {
            val context = Appl.appContext
            val channelId = Appl.applId()
            val smallIcon = Appl.smallIcon()
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(0xFF008080.toInt())
            var subText = Appl.subText()
            if(subText!=null) {
                builder.setSubText(subText)
            }
            if (actionTitle != null) {
                // With no action given, the broadcast falls back to the application's default
                // action. It is limited to this package.
                val intent = Intent(action ?: Appl.defaultAction())
                intent.`package` = context.packageName
                if (cmd != null) {
                    // cmd is encoded by Codec into the "data" extra of the broadcast.
                    intent.putExtra("data", Codec.encode(cmd))
                }
                // Request code 0 with FLAG_UPDATE_CURRENT means a later matching intent overwrites
                // the extras of this pending intent.
                val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                val action = NotificationCompat.Action.Builder(smallIcon, actionTitle, pending).build()
                builder.addAction(action)
            }
            // Tapping the notification starts the in.prcj.START activity in this package. NEW_TASK
            // is set because it is launched from an application context rather than an activity.
            val intent = Intent("in.prcj.START")
            intent.`package` = context.packageName
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pendingIntent)


            // Inbox style is used only when there is at least one line, each shown as its own row.
            if(lines != null && lines.isNotEmpty()) {
            val inboxStyle = NotificationCompat.InboxStyle()
            for(line in lines)
                inboxStyle.addLine(line)
            builder.setStyle(inboxStyle)
            }

            // A determinate bar, so for example max 100 and progress 40 shows 40 percent.
            if (max > 0)
                builder.setProgress(max, progress, false)

            val notification = builder.build()
            NotificationManagerCompat.from(context).notify(1, notification)
        }
    }
}
