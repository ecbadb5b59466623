/*
 * Exercises GooglePlugin over its method channel against the Google endpoints that hub.google
 * serves: sign-in, scopes, tokens, Drive, contacts and albums. A call that opens a screen goes
 * through viaScreen. viaScreen sends the call, answers the activity the plugin started with result
 * data or a cancel, and waits for the reply. Other calls go through ok or call, passing an acct_id
 * taken from a fresh sign-in. Before each test, settings gets an inst_id of 7.
 */
package app.store

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GooglePluginTest : AppTest() {
    private val g = "GooglePlugin"

    @Before
    fun instance() {
        ok("DbPlugin", "put", mapOf("tname" to "settings", "id" to "instance", "data" to hashMapOf("inst_id" to 7)))
    }

    /** A call answered after the screen it starts: screen gives the result data for its intent, null to cancel. */
    private fun viaScreen(method: String, args: HashMap<String, Any>?, screen: (Intent) -> Intent?): Map<*, *> {
        var reply: Map<*, *>? = null
        activity.flutterEngine.binaryMessenger.send(g, method, args, object : MethodChannel.Result {
            // The reply comes back as encoded bytes, and decoding them gives the answer map with
            // its rc and data.
            override fun success(result: Any?) { reply = Codec.decodeValue(result as ByteArray) as Map<*, *> }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // The call must be sent before this read, because that call starts the activity whose
        // result is answered here.
        val req = shadowOf(activity).nextStartedActivityForResult
        val data = screen(req.intent)
        // Answering with the request's own intent ties the result to it; a null from screen
        // becomes RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(req.intent, if (data == null) RESULT_CANCELED else RESULT_OK, data)
        // The reply only comes after the result is delivered, so the test waits until success has
        // set it.
        dart.idleUntil { reply != null }
        return reply!!
    }

    private fun signIn(email: String) = viaScreen("signIn", null) {
        // The screen echoes back the scopes the plugin asked for, so every requested scope ends up
        // granted.
        Intent().putExtra("email", email).putExtra("display_name", "Ann").putExtra("id", "g1")
            .putExtra("photo_url", "https://p/a.jpg").putStringArrayListExtra("scopes", it.getStringArrayListExtra("scopes"))
    }["data"] as Map<*, *>

    private fun acct(email: String) = mapOf("acct_id" to signIn(email)["acct_id"])

    private fun map(method: String, args: Map<String, Any?>) = ok(g, method, args) as Map<*, *>

    @Test
    fun account() {
        val a = signIn("ann@x.org")
        assertEquals(listOf("ann@x.org", "Ann", "https://p/a.jpg"), listOf(a["email"], a["display_name"], a["photo_url"]))
        val id = a["acct_id"].toString()
        // Sign-in stores a refresh token per acct_id under google_acct in settings and adds the id
        // to acct_ids.
        assertTrue(((db.settings().getMap("google_acct")!![id] as Map<*, *>)["refresh_token"] as String).startsWith("1//"))
        assertEquals(listOf(a["acct_id"]), db.settings().getValue("acct_ids"))
        assertEquals("g1", (ok(g, "currentAccount") as Map<*, *>)["id"])
        assertTrue(GooglePlugin.SCOPE_DRIVE in ok(g, "grantedScopes") as List<*>)
        // A scope granted at sign-in is answered true with no screen. A new scope needs the
        // screen, which here returns its request intent unchanged.
        assertEquals(true, ok(g, "requestScope", mapOf("scope" to GooglePlugin.SCOPE_DRIVE)))
        assertEquals(true, viaScreen("requestScope", hashMapOf("scope" to "https://x/more")) { Intent(it) }["data"])
        assertTrue("https://x/more" in ok(g, "grantedScopes") as List<*>)
        val b = signIn("bob@x.org")
        // Revoking ann while bob is signed in leaves bob current and removes ann's token entry and
        // her acct id.
        ok(g, "revokeAccess", mapOf("acct_id" to a["acct_id"]))
        assertEquals("bob@x.org", (ok(g, "currentAccount") as Map<*, *>)["email"])
        assertNull(db.settings().getMap("google_acct")!![id])
        assertEquals(listOf(b["acct_id"]), db.settings().getValue("acct_ids"))
        ok(g, "signOut")
        assertNull(ok(g, "currentAccount"))
    }

    @Test
    fun token() {
        val a = acct("tom@x.org")
        val t = ok(g, "getToken", a) as String
        assertTrue(t.startsWith("ya29."))
        // A second getToken returns the cached token; clearAuthCache drops it, so the next call
        // gets a different one.
        assertEquals(t, ok(g, "getToken", a))
        ok(g, "clearAuthCache", a)
        assertNotEquals(t, ok(g, "getToken", a))
    }

    @Test
    fun drive() {
        val a = acct("dan@x.org")
        assertEquals("dan@x.org", (map("about", a)["user"] as Map<*, *>)["emailAddress"])
        val folder = map("CreateFolder", a + mapOf("folder_name" to "Pics"))["id"] as String
        // 2621440 bytes is 2.5 MiB. The first upload sends the bytes reversed; the second, given
        // the id, replaces the content of that same file.
        val bytes = Random(1).nextBytes(2621440)
        val src = File(activity.cacheDir, "a.bin").apply { writeBytes(bytes.reversedArray()) }
        val up = a + mapOf("folder_id" to folder, "meta_data" to hashMapOf("name" to "a.jpg"), "file_path" to src.path)
        val fid = map("Upload", up)["id"] as String
        src.writeBytes(bytes)
        assertEquals(fid, map("Upload", up + ("id" to fid))["id"])
        assertArrayEquals(bytes, hub.google.content(fid))
        // Get answers the size as text, hence the string.
        assertEquals(listOf("a.jpg", "2621440"), map("Get", a + ("file_id" to fid)).let { listOf(it["name"], it["size"]) })
        for (n in listOf("b.txt", "c.txt")) hub.google.addDriveFile(n, n.toByteArray(), folder)
        val p1 = map("List", a + ("folder_id" to folder))
        // The three files span two pages; the second page has no token, which ends the listing.
        val p2 = map("List", a + mapOf("folder_id" to folder, "page_token" to p1["nextPageToken"]))
        assertNull(p2["nextPageToken"])
        val names = (p1["entries"] as List<*> + p2["entries"] as List<*>).map { (it as Map<*, *>)["name"] }
        assertEquals(setOf("a.jpg", "b.txt", "c.txt"), names.toSet())
        val out = File(activity.filesDir, "a.jpg")
        assertEquals(mapOf("done" to 100L, "path" to out.path), map("Download", a + mapOf("file_id" to fid, "file_path" to out.path)))
        assertArrayEquals(bytes, out.readBytes())
    }

    @Test
    fun contacts() {
        val a = acct("cy@x.org")
        val rn = hub.google.addContact("c1@x.org", mapOf("names" to listOf(mapOf("displayName" to "Cy"))))
        for (e in listOf("c2@x.org", "c3@x.org")) hub.google.addContact(e)
        val page = map("ContactList", a)
        assertEquals(2, (page["connections"] as List<*>).size)
        assertEquals("2", page["nextPageToken"])
        val names = map("GetContact", a + ("resource_name" to rn))["names"] as List<*>
        assertEquals("Cy", (names[0] as Map<*, *>)["displayName"])
    }

    @Test
    fun albums() {
        val a = acct("al@x.org")
        val mine = hub.google.addAlbum(mapOf("title" to "Trip"))
        val shared = hub.google.addAlbum(mapOf("title" to "Team"), shared = true)
        fun ids(m: String, key: String) = (map(m, a)[key] as List<*>).map { (it as Map<*, *>)["id"] }
        assertTrue(mine in ids("AlbumList", "albums") && mine !in ids("SharedAlbumList", "sharedAlbums"))
        assertTrue(shared in ids("SharedAlbumList", "sharedAlbums"))
        assertEquals("Team", map("GetAlbum", a + ("album_id" to shared))["title"])
    }

    @Test
    fun downloadInChunksResumesAndEnds() {
        val a = acct("eve@x.org")
        val bytes = Random(2).nextBytes(2621440)
        val out = File(activity.filesDir, "v.bin")
        val args = a + mapOf("file_id" to hub.google.addDriveFile("v.bin", bytes), "file_path" to out.path, "one_chunk_only" to true)
        val first = map("Download", args)
        val cache = File(first["path"] as String)
        // With one_chunk_only each call fetches one range. The first 1048576 of 2621440 bytes is
        // 40 percent and goes to the cache file whose path is answered.
        assertEquals(listOf(40L, 1048576L), listOf(first["done"], cache.length()))
        assertEquals(80L, map("Download", args)["done"])
        // The third call finishes, writes the whole content to file_path and removes the cache
        // file.
        assertEquals(mapOf("done" to 100L, "path" to out.path), map("Download", args))
        assertArrayEquals(bytes, out.readBytes())
        assertFalse(cache.exists())
        // an empty file ends at once; a folder has no content
        assertEquals(100L, map("Download", args + ("file_id" to hub.google.addDriveFile("e.txt", ByteArray(0))))["done"])
        assertEquals(0L, out.length())
        val folder = map("CreateFolder", a + mapOf("folder_name" to "F"))["id"]
        // A folder has no content, so downloading its id fails with a nonzero rc.
        assertNotEquals(0L, call(g, "Download", args + ("file_id" to folder))["rc"])
    }

    @Test
    fun cancelledSignInAndTokenErrors() {
        // Cancelling the sign-in screen answers with an error rc.
        assertNotEquals(0L, viaScreen("signIn", null) { null }["rc"])
        val a = acct("fay@x.org")
        map("about", a)
        // Once the server expires its tokens, the cached token is still sent and refused until
        // clearAuthCache drops it.
        hub.google.expireAccessTokens()
        // the cached token is no longer taken, until the cache is cleared
        assertNotEquals(0L, call(g, "about", a)["rc"])
        ok(g, "clearAuthCache")
        map("about", a)
        // An acct_id that never signed in gives an error.
        assertNotEquals(0L, call(g, "getToken", mapOf("acct_id" to 999))["rc"])
        // the code exchange failing (token server unreachable) answers the sign-in with the error
        val port = System.getProperty("standin.port")
        // ServerSocket(0) takes a free port and use closes it again, so nothing listens on the
        // port put in standin.port. finally restores the old value for later tests.
        System.setProperty("standin.port", ServerSocket(0).use { it.localPort }.toString())
        try {
            assertNotEquals(0L, viaScreen("signIn", null) { Intent().putExtra("email", "gus@x.org") }["rc"])
        } finally {
            System.setProperty("standin.port", port)
        }
    }
}
