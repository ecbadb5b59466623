/*
 * Exercises more BasicPlugin methods: a runtime permission asked through the activity, files
 * shared by FileProvider URI, reverse geocoding, notifications whose button runs a HandlerRegistry
 * handler, zip entries with and without a password, and text encryption. b returns a call's data
 * and fails on a non-zero rc. Where the answer waits on the activity, the test sends on the binary
 * messenger with its own Result and decodes the Codec reply itself.
 */
package app.store

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.Device
import worker.HandlerRegistry

class BasicPluginTest : AppTest() {
    private fun b(method: String, vararg args: Pair<String, Any?>) = ok("BasicPlugin", method, mapOf(*args))
    private fun file(name: String) = File(activity.getExternalFilesDir("t"), name)

    @Test
    fun permissionAskedThroughActivityWhenNotGranted() {
        val perm = "android.permission.ACCESS_FINE_LOCATION"
        val arg = "permission" to "ACCESS_FINE_LOCATION"
        // Robolectric grants no dangerous permission by default, so this starts false.
        assertEquals(false, b("HasPermission", arg))
        var reply: Any? = null
        val answer = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Codec.decodeValue(result as ByteArray) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        // Sent directly, so the call stays open until the permission result arrives.
        activity.flutterEngine.binaryMessenger.send("BasicPlugin", "AskPermission", hashMapOf(arg), answer)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(53005, asked.requestCode)
        assertArrayEquals(arrayOf(perm), asked.requestedPermissions)
        // Still unanswered, because the reply waits for the permission result.
        assertNull(reply)
        shadowOf(activity.application).grantPermissions(perm)
        // The result must carry the same request code to reach the waiting reply; 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(53005, arrayOf(perm), intArrayOf(0))
        dart.idleUntil { reply != null }
        assertEquals(true, (reply as Map<*, *>)["data"])
        assertEquals(true, b("HasPermission", arg))
        // Once the permission is granted, AskPermission answers true without a new request, so b
        // can wait on it.
        assertEquals(true, b("AskPermission", arg))
        // an interrupted request (empty arrays) is a cancellation
        reply = null
        activity.flutterEngine.binaryMessenger.send("BasicPlugin", "AskPermission", hashMapOf("permission" to "CAMERA"), answer)
        activity.onRequestPermissionsResult(53005, arrayOf(), intArrayOf())
        dart.idleUntil { reply != null }
        assertEquals(false, (reply as Map<*, *>)["data"])
    }

    @Test
    fun sendIntentStartsFileProviderUris() {
        val f = file("a.txt").apply { writeText("hi") }
        // The provider maps the external files folder t under the path external_files.
        val uri = Uri.parse("content://app.store.fileprovider/external_files/t/a.txt")
        // A chooser title wraps the send intent in ACTION_CHOOSER, which holds it in EXTRA_INTENT.
        b("SendIntent", "action" to Intent.ACTION_SEND, "file_name" to f.path, "chooser_title" to "Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uri, sent.data)
        assertEquals(uri, sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The shared URI carries the read and write grant flags and no others.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION, sent.flags)
        b("SendIntent", "action" to Intent.ACTION_SEND_MULTIPLE, "file_list" to arrayListOf(f.path), "message" to "look")
        val multi = shadowOf(activity).nextStartedActivity
        // SEND_MULTIPLE puts the URI list in EXTRA_STREAM; a message adds EXTRA_TEXT and sets the
        // text/plain type.
        assertEquals(arrayListOf(uri), multi.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("look", multi.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("text/plain", multi.type)
        // a url keeps its data when a message sets the type
        b("SendIntent", "action" to Intent.ACTION_SEND, "url" to "https://x.org/a", "message" to "see")
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Uri.parse("https://x.org/a"), "text/plain"), listOf(link.data, link.type))
    }

    @Test
    fun addressOfLocation() {
        // Device.setAddress gives this address for these coordinates, and area is the last two
        // values joined with " - ".
        Device.setAddress(12.5, -3.25, listOf("1 Main St", "Springfield"), "Springfield", "Old Town")
        assertEquals(hashMapOf("addr" to arrayListOf("1 Main St", "Springfield"), "area" to "Springfield - Old Town"),
            b("GetAddressByLocation", "latitude" to 12.5, "longitude" to -3.25))
        // Coordinates with no address give an empty map rather than an error.
        assertEquals(hashMapOf<String, Any>(), b("GetAddressByLocation", "latitude" to 1.0, "longitude" to 2.0))
        // a failed lookup (no network) is answered as an error
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertNotEquals(0L, call("BasicPlugin", "GetAddressByLocation", mapOf("latitude" to 12.5, "longitude" to -3.25))["rc"])
    }

    @Test
    fun notificationButtonRunsHandlerOfItsCmd() {
        var got: HashMap<String, Any>? = null
        // Keyed by the cmd's action, so HandlerRegistry.onReceive finds it from the decoded
        // broadcast.
        HandlerRegistry.handlers["testCmd"] = { _, map -> got = map }
        val cmd = hashMapOf<String, Any>("action" to "testCmd", "n" to 7)
        b("SendNotification", "title" to "Sync", "msg" to "2 left", "action_title" to "Stop", "cmd" to cmd,
            "lines" to arrayListOf("a.jpg"), "max" to 10, "progress" to 3)
        // The plugin posts the notification under id 1.
        val n = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Sync", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("a.jpg", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!![0])
        assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("Stop", n.actions[0].title)
        // Firing the button's PendingIntent sends the broadcast that carries the Codec-encoded
        // cmd.
        n.actions[0].actionIntent.send()
        dart.idleUntil { got != null }
        // handlers is a shared static map whose exact keys another test checks, so the entry is
        // removed before any assertion can fail.
        HandlerRegistry.handlers.remove("testCmd")
        // The map went through Codec, so the Int 7 comes back as a Long.
        assertEquals(hashMapOf("action" to "testCmd", "n" to 7L), got)
    }

    @Test
    fun zipEntriesWithAndWithoutPassword() {
        val plain = file("p.zip").path
        val locked = file("s.zip").path
        // recreate starts a new archive, and the next write adds an entry to the same file.
        b("WriteZipEntry", "zip_path" to plain, "entry_name" to "e", "entry_data" to "plain", "recreate" to true)
        b("WriteZipEntry", "zip_path" to plain, "entry_name" to "f", "entry_data" to "more")
        b("WriteZipEntry", "zip_path" to locked, "entry_name" to "e", "entry_data" to "secret", "password" to "pw")
        assertEquals(false, b("IsZipEncrypted", "zip_path" to plain))
        assertEquals(true, b("IsZipEncrypted", "zip_path" to locked))
        assertArrayEquals("plain".toByteArray(), b("GetZipEntryBytes", "zip_path" to plain, "entry_name" to "e") as ByteArray)
        assertArrayEquals("more".toByteArray(), b("GetZipEntryBytes", "zip_path" to plain, "entry_name" to "f") as ByteArray)
        // A missing entry answers null data, not an error.
        assertNull(b("GetZipEntryBytes", "zip_path" to plain, "entry_name" to "g"))
        val entry = arrayOf("zip_path" to locked, "entry_name" to "e")
        assertArrayEquals("secret".toByteArray(), b("GetZipEntryBytes", *entry, "password" to "pw") as ByteArray)
        assertEquals(true, b("CheckZipPassword", *entry, "password" to "pw"))
        // A wrong password checks as false, while reading the entry with it answers a non-zero rc.
        assertEquals(false, b("CheckZipPassword", *entry, "password" to "bad"))
        assertNotEquals(0L, call("BasicPlugin", "GetZipEntryBytes", mapOf(*entry, "password" to "bad"))["rc"])
    }

    @Test
    fun encryptedTextDecryptsOnlyWithItsPassword() {
        val bytes = b("Encrypt", "data" to "hello", "password" to "pw") as ByteArray
        // The result is a zip archive, which starts with PK, and the text does not appear in it.
        // ISO_8859_1 maps each byte to one char, so indexOf searches the raw bytes.
        assertEquals("PK", String(bytes, 0, 2))
        assertEquals(-1, String(bytes, Charsets.ISO_8859_1).indexOf("hello"))
        assertEquals("hello", b("Decrypt", "data" to bytes, "password" to "pw"))
        // Decrypting with a wrong password gives null data.
        assertNull(b("Decrypt", "data" to bytes, "password" to "bad"))
    }
}
