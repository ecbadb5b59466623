package example

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.util.Base64
import app.store.Codec
import app.store.P2pPlugin
import app.store.PhotoShareDownloader
import app.store.VideoCompressTask
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import prcj.common.Appl
import prcj.common.MainActivity
import standin.Dart
import standin.Device
import standin.NearbyPeers
import standin.Standins

/**
 * Starts the app as the host does (Appl, then MainActivity under Robolectric) with the stand-in
 * servers, and plays the Dart side from a calls file (system property "calls"):
 *
 *     Plugin Method {json arguments}      a call; its reply is printed, decoded with Codec
 *     & Plugin Method {json}              a call whose reply comes later (after a host line)
 *     Plugin Method codec:{json}          the arguments sent as Codec-encoded bytes
 *     ! host-line ...                     the host's part (see host())
 *
 * In arguments, JSON objects arrive as HashMap, arrays as ArrayList, numbers as Int or Double;
 * "base64:..." is bytes, "$last" the last reply's data, "$last.key" one of its entries; in any line
 * "$files" is the app's external files folder, "$server" the app server's URL, and "$NAME" a value
 * kept with "! keep NAME".
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * The data entry of the last reply that was a map, or the value a host line produced; "$last"
     * and "! keep" read it.
     */
    private val hub = Standins()
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart
    private var last: Any? = null
    /**
     * Calls sent and not yet answered: raised before each send, lowered by each reply, and awaited
     * before the servers stop.
     */
    private var pending = 0
    private val kept = HashMap<String, String>()
    /**
     * The connection info saved by "network off", handed back by "network on".
     */
    private var network: NetworkInfo? = null

    @Test
    fun run() {
        // Both run before the activity is built, so its setup already finds the device and the
        // servers in place.
        Device.install()
        hub.pointApp()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        dart = Dart(activity.flutterEngine.binaryMessenger, print = true)
        // Without the "calls" property, example/calls.txt is read relative to the working folder.
        for (raw in File(System.getProperty("calls") ?: "example/calls.txt").readLines()) {
            // Names are replaced before the blank and "#" checks, and "$files" and "$server"
            // before kept names.
            var line = raw.trim().replace("\$files", activity.getExternalFilesDir(null)!!.path).replace("\$server", Appl.serverUrl)
            for ((name, value) in kept) line = line.replace("\$$name", value)
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line.startsWith("!")) host(line.substring(1).trim(), controller) else send(line)
            // The condition is already met, so the next line does not wait for replies to "&"
            // calls.
            dart.idleUntil { true }
        }
        // Up to 60000 for every late reply, before the servers stop.
        dart.idleUntil(60000) { pending == 0 }
        hub.stop()
    }

    private fun send(line: String) {
        val later = line.startsWith("&")
        // With limit 3 the arguments stay whole: "& P M {"a": 1, "b": 2}" gives P, M and the JSON.
        // A line without a method fails on parts[1].
        val parts = line.removePrefix("&").trim().split(" ", limit = 3)
        val text = parts.getOrNull(2)
        val args = when {
            text == null -> null
            text.startsWith("codec:") -> Codec.encode(json(text.removePrefix("codec:")))
            else -> json(text)
        }
        // NONE, not null, marks that no reply has come yet, since null is a valid reply.
        var reply: Any? = NONE
        // Raised before send, as the reply may already arrive inside send.
        pending++
        activity.flutterEngine.binaryMessenger.send(parts[0], parts[1], args, object : MethodChannel.Result {
            // Byte replies are decoded with Codec, both for printing and for $last.
            override fun success(result: Any?) = answer(if (result is ByteArray) Codec.decodeValue(result) else result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorMessage")
            override fun notImplemented() = answer("not implemented")
            // Non-map replies, errors and "not implemented" all set last to null.
            fun answer(value: Any?) {
                reply = value
                pending--
                last = (value as? Map<*, *>)?.get("data")
                println("  = ${parts[0]}.${parts[1]}: ${Dart.show(value)}")
            }
        })
        // An "&" call goes on at once; pending still counts it until its reply comes.
        if (!later) dart.idleUntil(60000) { reply !== NONE }
    }

    /** The host's part: what Android, the device and the servers do, that Dart cannot. */
    private fun host(line: String, controller: ActivityController<MainActivity>) {
        val words = line.split(" ", limit = 2)
        val rest = words.getOrElse(1) { "" }
        // arg(i): the i-th word; text(i): the rest of the line from the i-th word
        val arg = { i: Int -> rest.split(" ")[i] }
        val text = { i: Int -> rest.split(" ", limit = i + 1)[i] }
        // Kept so that last is printed below only when this host line changed it.
        val before = last
        when (words[0]) {
            // ! intent {action, data, type, text, streams: [paths or URIs]} delivered to MainActivity
            "intent" -> controller.newIntent(intent(json(rest) as Map<*, *>))
            // ! result {code: -1 ok / 0 cancel, same: true (hand back the started intent), data, uris, extras}
            "result" -> {
                val map = json(rest) as Map<*, *>
                // The next intent started for a result; "result" fails if none is waiting.
                val started = shadowOf(activity).nextStartedActivityForResult
                val data = if (map["same"] == true) started.intent else intent(map)
                // code must be a JSON integer: -1 is RESULT_OK, 0 is RESULT_CANCELED.
                shadowOf(activity).receiveResult(started.intent, map["code"] as Int, data)
            }
            // ! permission grant|deny: the user answers the last permission request
            "permission" -> {
                val asked = shadowOf(activity).lastRequestedPermission
                val grant = rest == "grant"
                // The grant state changes first, so the app's own checks after the result agree
                // with the answer.
                if (grant) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                else shadowOf(activity.application).denyPermissions(*asked.requestedPermissions)
                // The request is answered as an activity result carrying the names and, for each
                // name, 0 (granted) or -1 (denied).
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, -1, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { if (grant) 0 else -1 }))
            }
            // ! broadcast {action, extras, p2pDevice: {name, address}, connected: bool}
            "broadcast" -> {
                val map = json(rest) as Map<*, *>
                val intent = intent(map)
                map["p2pDevice"]?.let { intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, p2pDevice(it)) }
                (map["connected"] as Boolean?)?.let {
                    // The last two arguments, available and connected, both follow "connected".
                    intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        if (it) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, 13, 0, it, it))
                }
                activity.sendBroadcast(intent)
            }
            // ! group {owner: {name, address}, clients: [{name, address}], ownerIp, isOwner}: the device forms a
            // Wi-Fi P2P group on the app's channel, as owner (isOwner true) or as a client of the owner at ownerIp
            "group" -> (json(rest) as Map<*, *>).let {
                // Exactly one P2pPlugin must be registered, or single throws.
                val channel = (activity.flutterEngine.plugins.list.single { p -> p is P2pPlugin } as P2pPlugin).getP2pChannel()
                val wifi = Shadow.extract<NearbyPeers>(activity.getSystemService(WifiP2pManager::class.java))
                wifi.setConnectionInfo(channel, WifiP2pInfo().apply {
                    // ownerIp is required even when this device is the owner.
                    groupFormed = true; isGroupOwner = it["isOwner"] == true; groupOwnerAddress = InetAddress.getByName(it["ownerIp"] as String) })
                wifi.setGroupInfo(channel, WifiP2pGroup().apply {
                    owner = p2pDevice(it["owner"], WifiP2pDevice.CONNECTED)
                    for (client in it["clients"] as List<*>) addClient(p2pDevice(client, WifiP2pDevice.CONNECTED))
                })
            }
            // ! notification-button: presses the first button of the last notification
            "notification-button" -> activity.getSystemService(NotificationManager::class.java)!!
                .activeNotifications.last().notification.actions[0].actionIntent.send()
            // ! media content://media/... {column: value}
            "media" -> {
                val values = ContentValues()
                for ((k, v) in json(text(1)) as Map<*, *>) values.put(k as String, v?.toString())
                // The inserted row's URI, so that "! keep" can name it.
                last = activity.contentResolver.insert(Uri.parse(arg(0)), values).toString()
            }
            // ! address LATITUDE LONGITUDE {lines, locality, subLocality}: an address of that place
            "address" -> (json(text(2)) as Map<*, *>).let {
                @Suppress("UNCHECKED_CAST")
                Device.setAddress(arg(0).toDouble(), arg(1).toDouble(), it["lines"] as List<String>, it["locality"] as String?, it["subLocality"] as String?)
            }
            // ! peer {name, address, instance, type, txt}: a txt value given as a list is the peer app's Codec hex
            "peer" -> (json(rest) as Map<*, *>).let {
                // A missing txt gives an empty record.
                val txt = (it["txt"] as Map<*, *>? ?: mapOf<String, Any>()).entries
                    .associate { (k, v) -> k as String to if (v is List<*>) Codec.encodeHex(v) else v.toString() }
                NearbyPeers.peers.add(NearbyPeers.Peer(NearbyPeers.device(it["name"] as String, it["address"] as String),
                    it["instance"] as String?, it["type"] as String?, txt))
            }
            // ! file PATH TEXT, ! image PATH WIDTH HEIGHT [{EXIF tag: value}] (a JPEG)
            "file" -> File(arg(0)).apply { parentFile!!.mkdirs() }.writeText(text(1))
            "image" -> {
                File(arg(0)).apply { parentFile!!.mkdirs() }.outputStream().use {
                    // A blank picture of that size, written at JPEG quality 90. PATH needs a
                    // parent folder.
                    Bitmap.createBitmap(arg(1).toInt(), arg(2).toInt(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                // Limit 4 keeps the tag JSON whole, e.g. "/p/a.jpg 640 480 {"Make": "X", "Model":
                // "Y"}".
                val tags = rest.split(" ", limit = 4).getOrNull(3)?.let { json(it) as Map<*, *> } ?: mapOf<String, Any>()
                // Rewrites the file with the tags, each value written as its text.
                ExifInterface(arg(0)).apply { for ((k, v) in tags) setAttribute(k as String, v.toString()) }.saveAttributes()
            }
            // ! video-frame PATH WIDTH HEIGHT: the device's decoder gives this frame for the video at PATH
            "video-frame" -> ShadowMediaMetadataRetriever.addFrame(arg(0), 0,
                Bitmap.createBitmap(arg(1).toInt(), arg(2).toInt(), Bitmap.Config.ARGB_8888))
            // ! installed-app {package, label, action, type}: an app on the device that handles the action
            "installed-app" -> (json(rest) as Map<*, *>).let {
                // The entry answers only an intent equal to this one, so the action, the type and
                // the OPENABLE category must match what the app asks for.
                val intent = Intent(it["action"] as String).setType(it["type"] as String).addCategory(Intent.CATEGORY_OPENABLE)
                shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply {
                        packageName = it["package"] as String
                        applicationInfo = ApplicationInfo().apply { packageName = it["package"] as String; nonLocalizedLabel = it["label"] as String }
                    }
                })
            }
            // ! app-row TABLE [row]: another device's row on the app server
            "app-row" -> last = hub.app.putRow(arg(0), json(text(1)) as List<*>)
            // ! drive-file NAME TEXT, ! contact EMAIL {person}, ! album {album} [shared]
            "drive-file" -> last = hub.google.addDriveFile(arg(0), text(1).toByteArray())
            @Suppress("UNCHECKED_CAST")
            "contact" -> last = hub.google.addContact(arg(0), json(text(1)) as Map<String, Any?>)
            // A trailing " shared" is cut from the JSON and passed as the flag.
            @Suppress("UNCHECKED_CAST")
            "album" -> last = hub.google.addAlbum(json(rest.removeSuffix(" shared")) as Map<String, Any?>, rest.endsWith(" shared"))
            // ! ms-authorize EMAIL NAME (the user signs in at the consent page), ! ms-file EMAIL NAME TEXT,
            // ! ms-share FROM_EMAIL ITEM_ID TO_EMAIL
            "ms-authorize" -> last = hub.microsoft.authorize(arg(0), text(1))
            "ms-file" -> last = hub.microsoft.addFile(arg(0), null, arg(1), text(2).toByteArray())
            "ms-share" -> hub.microsoft.shareItem(arg(0), arg(1), arg(2))
            "ms-drive" -> last = hub.microsoft.driveId(arg(0))
            // ! shown: the latest toast, the last notification (title, text, buttons), the last intent the activity started
            "shown" -> {
                println("  toast: ${ShadowToast.getTextOfLatestToast()}")
                activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.lastOrNull()?.notification?.let {
                    println("  notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                        "${it.extras.getCharSequence(Notification.EXTRA_TEXT)} ${it.actions?.map { a -> a.title }}")
                }
                // Takes every started intent off the queue and shows the last one, so a later
                // "shown" reports only newer ones.
                generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull()?.let { println("  started: ${show(it)}") }
            }
            // ! scanned: the paths handed to the media scanner
            "scanned" -> last = ArrayList(ShadowMediaScannerConnection.getSavedPaths())
            // ! network off|on: the device loses or regains its connection
            "network" -> {
                val cm = activity.getSystemService(ConnectivityManager::class.java)!!
                // "?: network" keeps the saved info when "off" comes twice. "on" without an
                // earlier "off" keeps the current info.
                if (rest == "off") {
                    network = cm.activeNetworkInfo ?: network
                    shadowOf(cm).setActiveNetworkInfo(null)
                } else shadowOf(cm).setActiveNetworkInfo(network ?: cm.activeNetworkInfo)
            }
            // ! keep NAME: "$NAME" stands for the last value in the lines that follow
            "keep" -> kept[rest] = last.toString()
            // ! await: waits for the replies still to come
            "await" -> dart.idleUntil(60000) { pending == 0 }
            // ! listen CHANNEL: Dart listens to an event channel
            "listen" -> dart.listen(rest)
            // ! wake: BackgroundServiceWake, then waits until the workers are done
            "wake" -> {
                send("BasicPlugin BackgroundServiceWake")
                // Ends once both workers have had no active task for over 1000 ms in a row, or
                // after 120000. A task that starts right after another ends restarts the wait.
                var idleSince = System.currentTimeMillis()
                dart.idleUntil(120000) {
                    if (PhotoShareDownloader.getActiveCount() + VideoCompressTask.getActiveCount() > 0) idleSince = System.currentTimeMillis()
                    System.currentTimeMillis() - idleSince > 1000
                }
            }
            else -> throw IllegalArgumentException("unknown host line: $line")
        }
        // Compared by identity; a null last is not printed.
        if (last !== before && last != null) println("  = ${Dart.show(last)}")
    }

    private fun intent(map: Map<*, *>): Intent {
        // A missing action gives an intent with no action.
        val intent = Intent(map["action"] as String?)
        (map["data"] as String?)?.let { intent.data = Uri.parse(it) }
        (map["type"] as String?)?.let { intent.type = it }
        (map["text"] as String?)?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        (map["streams"] as List<*>?)?.let { list ->
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list.mapTo(ArrayList()) { uri(it as String) })
        }
        (map["uris"] as List<*>?)?.let { list ->
            intent.clipData = android.content.ClipData.newRawUri(null, uri(list[0] as String))
            // The first uri made the ClipData; an empty uris list fails on list[0].
            for (u in list.drop(1)) intent.clipData!!.addItem(android.content.ClipData.Item(uri(u as String)))
        }
        // Ints and booleans keep their type, lists become string lists, and anything else is its
        // text (1.5 becomes "1.5").
        for ((k, v) in (map["extras"] as Map<*, *>?) ?: mapOf<String, Any>()) when (v) {
            is Int -> intent.putExtra(k as String, v)
            is Boolean -> intent.putExtra(k as String, v)
            is List<*> -> intent.putStringArrayListExtra(k as String, v.mapTo(ArrayList()) { it.toString() })
            else -> intent.putExtra(k as String, v?.toString())
        }
        // As Android does when it delivers a SEND or SEND_MULTIPLE: text and streams are also the ClipData's items
        intent.migrateExtraStreamToClipData()
        return intent
    }

    /** An intent's action, type, data, extras (an intent among them shown the same way) and ClipData items. */
    private fun show(i: Intent): String = "${i.action} ${i.type} ${i.data ?: ""} " +
        "${i.extras?.keySet()?.associateWith { k -> i.extras!!.get(k).let { if (it is Intent) show(it) else Dart.show(it) } }} " +
        "${i.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri ?: c.getItemAt(it).text } }}"

    private fun p2pDevice(map: Any?, status: Int = WifiP2pDevice.AVAILABLE) =
        (map as Map<*, *>).let { NearbyPeers.device(it["name"] as String, it["address"] as String, status) }

    /**
     * An absolute path becomes a file URI; anything else is parsed as a URI.
     */
    private fun uri(s: String): Uri = if (s.startsWith("/")) Uri.fromFile(File(s)) else Uri.parse(s)

    /** JSON as Flutter's codec hands values over. */
    private fun json(text: String): Any? = value(JSONTokener(text).nextValue())

    /**
     * Numbers outside the Int range stay Long: 5 gives Int 5, 3000000000 gives a Long.
     */
    private fun value(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWithTo(HashMap()) { value(v.get(it)) }
        is JSONArray -> (0 until v.length()).mapTo(ArrayList()) { value(v.get(it)) }
        is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
        is String -> when {
            v.startsWith("base64:") -> Base64.decode(v.removePrefix("base64:"), Base64.DEFAULT)
            v == "\$last" -> last
            // Needs last to be a map, or this throws.
            v.startsWith("\$last.") -> (last as Map<*, *>)[v.removePrefix("\$last.")]
            else -> v
        }
        JSONObject.NULL -> null
        else -> v
    }

    companion object {
        /**
         * Compared by identity only.
         */
        private val NONE = Any()
    }
}
