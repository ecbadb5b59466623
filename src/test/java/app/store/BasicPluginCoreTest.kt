/*
 * Drives BasicPlugin and P2PPlugin through their Dart channels on the app that AppTest starts. ok
 * fails unless rc is 0, and call is used where an error reply is expected. A local HttpServer
 * echoes each request back so the HTTP tests can see what was sent.
 */
package app.store

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import prcj.common.Appl
import worker.HandlerRegistry

class BasicPluginCoreTest : AppTest() {
    private val B = "BasicPlugin"

    @Test
    fun listenersAddAndRemove() {
        // The event channel's name is the plugin name followed by the listener name,
        // P2PPlugindeviceList.
        ok("P2PPlugin", "AddListener", mapOf("name" to "deviceList"))
        dart.listen("P2PPlugindeviceList")
        ok("P2PPlugin", "DiscoverPeers")
        dart.idleUntil { dart.events.isNotEmpty() }
        assertEquals("P2PPlugindeviceList", dart.events[0].first)
        assertEquals(listOf<Any>(), (dart.events[0].second as Map<*, *>)["deviceList"])
        ok("P2PPlugin", "RemoveListener", mapOf("name" to "deviceList"))
        // Removing the listener sends one last event with a null payload, and later discoveries
        // add no events.
        assertEquals("P2PPlugindeviceList" to null, dart.events.last())
        val n = dart.events.size
        ok("P2PPlugin", "DiscoverPeers")
        dart.idleUntil { true }
        assertEquals(n, dart.events.size)
    }

    @Test
    fun appServerAndPing() {
        val id = UUID.randomUUID().toString()
        val data = ok(B, "CallServer", mapOf("api_name" to "PhotoShare", "method_name" to "SyncGusr",
            "data" to hashMapOf("ts" to 0, "rows" to arrayListOf(arrayListOf(id, 0, "d", "k")))))
        assertTrue(((data as Map<*, *>)["rows"] as List<*>).any { (it as List<*>)[0] == id })
        // The server keeps the row, and from column 2 on it holds the d and k that were sent.
        assertEquals(listOf("d", "k"), hub.app.row("gusr", id)!!.drop(2))
        val bad = call(B, "CallServer", mapOf("api_name" to "No", "method_name" to "Such"))
        assertEquals(-1L, bad["rc"])
        assertEquals("Unknown api or method: No.Such", bad["msg"])
        assertEquals(0L, ok(B, "PingServer"))
    }

    @Test
    fun serverNotAnswering() {
        val url = Appl.serverUrl
        // With the path changed the server answers 404, so ping gives 2 and CallServer reports the
        // code.
        Appl.serverUrl = url.replace("/app/", "/none/")
        assertEquals(2L, ok(B, "PingServer"))
        assertEquals("CallServer error. Code: 404", call(B, "CallServer", mapOf("api_name" to "a", "method_name" to "b"))["msg"])
        // ServerSocket(0) takes a free port and closes at once, so nothing listens there: ping
        // again gives 2, and CallServer reports a communication error.
        Appl.serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertEquals(2L, ok(B, "PingServer"))
        assertEquals("Server communication error", call(B, "CallServer", mapOf("api_name" to "a", "method_name" to "b"))["msg"])
        // Restored before the network is cut, so the 1 below comes only from having no active
        // network.
        Appl.serverUrl = url
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals(1L, ok(B, "PingServer"))
    }

    @Test
    fun logAndLogcat() {
        val msg = "basic1 log ${UUID.randomUUID()}"
        ok(B, "Log", mapOf("msg" to msg))
        // Log writes at error level under the tag prcj.
        assertTrue(ShadowLog.getLogsForTag("prcj").any { it.type == Log.ERROR && it.msg == msg })
        val lines = ok(B, "Logcat") as List<*>
        // Logcat lines read date, time, two numeric ids, level E, tag, a colon and the message.
        assertTrue(lines.toString(), lines.any { (it as String).matches(Regex("\\S+ \\S+ \\d+ \\d+ E prcj : $msg")) })
    }

    @Test
    fun toast() {
        ok(B, "Toast", mapOf("msg" to "Saved", "duration" to 1))
        dart.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun deviceInfoAndUuid() {
        val info = ok(B, "GetDeviceInfo") as Map<*, *>
        assertEquals(activity.packageName, info["applId"])
        assertEquals(35L, info["version"])
        val u = ok(B, "GetUUID") as String
        assertEquals(u, UUID.fromString(u).toString())
        assertNotEquals(u, ok(B, "GetUUID"))
    }

    @Test
    fun backgroundWakeRunsEveryWorker() {
        val video = File(activity.cacheDir, "wake.mp4").apply { writeBytes(ByteArray(999) { it.toByte() }) }
        db.put("compress_queue", video.path, hashMapOf("itmId" to 0))
        db.settings().putMap("profile", hashMapOf("dnld_flg" to 0))
        // Only the two workers loaded in Appl.onCreate have registered, under these keys.
        assertEquals(setOf("PhotoShareDownload", "CompressVideo"), HandlerRegistry.handlers.keys)
        // The wake runs every handler with no map. The test waits until the compress queue is
        // empty and, with dnld_flg set to 0, the download worker logs that download is off.
        ok(B, "BackgroundServiceWake")
        dart.idleUntil { db.query("Select id From compress_queue").isEmpty() && ShadowLog.getLogsForTag("prcj").any { it.msg == "Download is off" } }
        // The output is named VC plus the source name, sits in cache_content, and here keeps the
        // input's length.
        assertEquals(999L, File(AppUtils.getExternalFilesDir(activity, "cache_content"), "VCwake.mp4").length())
    }

    private fun http(block: (String) -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // The path sets the status: /404 gives 404, and a path that is not a number gives 200.
            val status = ex.requestURI.path.substring(1).toIntOrNull() ?: 200
            // X-Echo reports the method, the raw query and the X-Req header, so the test can see
            // what was sent.
            ex.responseHeaders.add("X-Echo", "${ex.requestMethod} ${ex.requestURI.rawQuery} ${ex.requestHeaders.getFirst("X-Req")}")
            ex.sendResponseHeaders(status, body.size.toLong() + 1)
            // The body is echoed with one extra byte appended, which the test expects as !, so the
            // declared length is size + 1.
            ex.responseBody.use { it.write(body + 33.toByte()) }
        }
        server.start()
        try { block("http://127.0.0.1:${server.address.port}/") } finally { server.stop(0) }
    }

    @Test
    fun processHttpRequest() = http { base ->
        val req = hashMapOf("requestMethod" to "POST", "url" to "${base}echo?a=1", "queryParams" to hashMapOf("b" to "x y"),
            "headers" to hashMapOf("X-Req" to "r1"), "bytes" to "hello".toByteArray())
        // The args go already Codec-encoded. queryParams are joined to the URL's own query with
        // space written as +, and header names come back in lower case.
        val res = dart.call(B, "ProcessHttpRequest", Codec.encode(req)) as Map<*, *>
        val data = res["data"] as Map<*, *>
        assertEquals(200L, data["statusCode"])
        assertEquals("POST a=1&b=x+y r1", (data["headers"] as Map<*, *>)["x-echo"])
        assertArrayEquals("hello!".toByteArray(), data["bytes"] as ByteArray)
    }

    @Test
    fun requestErrorStatusHasNoBody() = http { base ->
        for (status in listOf(401, 404, 410, 500)) {
            // request is called directly, so statusCode is an Int with no Codec conversion; error
            // statuses keep their headers but have no bytes.
            val data = AppUtils.request("GET", base + status).data as Map<*, *>
            assertEquals(status, data["statusCode"])
            assertEquals(null, data["bytes"])
            assertEquals("GET null null", (data["headers"] as Map<*, *>)["x-echo"])
        }
    }

    @Test
    fun foldersAndMime() {
        val media = ok(B, "GetExternalMediaDir", mapOf("name" to "b1media")) as String
        assertTrue(media.endsWith("/b1media") && File(media).isDirectory)
        val files = ok(B, "GetExternalStorageDir", mapOf("name" to "b1files")) as String
        assertEquals(activity.getExternalFilesDir("b1files")!!.path, files)
        assertTrue(File(files).isDirectory)
        // The type comes from the last extension, ignoring case; a name with no extension gives
        // null.
        assertEquals("video/mp4", ok(B, "GetMimeType", mapOf("name" to "/x/Clip.v1.MP4")))
        assertEquals(null, ok(B, "GetMimeType", mapOf("name" to "README")))
    }

    @Test
    fun replies() {
        val unknown = call(B, "NoSuchMethod")
        // Unknown methods and exceptions thrown in a handler both answer rc -2 with the exception
        // text; a success with no data has only rc.
        assertEquals(-2L, unknown["rc"])
        assertTrue((unknown["msg"] as String).startsWith("java.lang.Error: NoSuchMethod is not implemented"))
        val thrown = call(B, "Log", mapOf())
        assertEquals(-2L, thrown["rc"])
        assertTrue((thrown["msg"] as String).startsWith("java.lang.NullPointerException"))
        assertEquals(mapOf("rc" to 0L), call(B, "Log", mapOf("msg" to "m")))
    }
}
