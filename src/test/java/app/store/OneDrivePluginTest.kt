/*
 * Tests OneDrivePlugin against the Microsoft endpoints that hub.microsoft serves: consent and code
 * redemption, own and shared listings, folders, uploads, downloads and token failures. signIn
 * redeems a code from ms.authorize through FetchToken, and later calls name the account by e-mail.
 * od sends a call and casts the answer to a map, names lists the entry names, and file writes a
 * file in the app files dir. Downloads run whole or one range per call. done is the integer
 * percent fetched so far, and a cache file holds the partial content.
 */
package app.store

import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

@Suppress("UNCHECKED_CAST")
class OneDrivePluginTest : AppTest() {
    private val ms get() = hub.microsoft
    private val od = "OneDrivePlugin"

    private fun signIn(email: String) = ok(od, "FetchToken", mapOf("auth_code" to ms.authorize(email, "Ann")))

    /**
     * This function shares its name with the channel-name field; inside it, od as a value means
     * that field.
     */
    private fun od(method: String, vararg args: Pair<String, Any?>) = ok(od, method, mapOf(*args)) as HashMap<String, Any?>

    private fun names(r: HashMap<String, Any?>) = (r["entries"] as List<Map<String, Any?>>).map { it["name"] }

    private fun file(name: String, bytes: ByteArray = ByteArray(0)) = File(activity.filesDir, name).apply { writeBytes(bytes) }

    @Test
    fun signInThroughConsentAndRedirect() {
        // GetAuthCode answers null and starts a view intent whose redirect_uri is the app's own
        // scheme.
        assertNull(ok(od, "GetAuthCode"))
        val consent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, consent.action)
        assertEquals("customscheme://photoshare/onedrive_auth", consent.data!!.getQueryParameter("redirect_uri"))
        val code = ms.authorize("sign@in.test", "Ann", "customscheme://photoshare/onedrive_auth")
        ms.setPhoto("sign@in.test", byteArrayOf(1, 2, 3))
        // The redirect comes back as a new intent and reaches Dart as oneDriveAuth carrying the
        // code.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("customscheme://photoshare/onedrive_auth?code=$code")))
        dart.idleUntil { dart.calls.isNotEmpty() }
        assertEquals("receiveIntent", dart.calls[0].second)
        assertEquals(mapOf("action" to "oneDriveAuth", "authCode" to code), dart.calls[0].third)

        // FetchToken answers the refresh token and stores it under the e-mail in onedrive_acct,
        // with the name and, since a photo was set, a photo url.
        val refresh = ok(od, "FetchToken", mapOf("auth_code" to code))
        val acct = db.settings().getMap("onedrive_acct")!!["sign@in.test"] as Map<String, Any?>
        assertEquals(refresh, acct["refresh_token"])
        assertEquals("Ann", acct["display_name"])
        assert((acct["photo_url"] as String).endsWith("/photo"))
        // a code is redeemed once
        assertNotEquals(0L, call(od, "FetchToken", mapOf("auth_code" to code))["rc"])
    }

    @Test
    fun browseDrivesSharedAndFolders() {
        val email = "browse@in.test"
        signIn(email)
        val drive = ms.driveId(email)
        val album = ms.addFolder(email, null, "Album")
        val img = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        val pic = ms.addFile(email, album, "a.png", img.toByteArray())
        ms.addFile(email, album, "b.txt", byteArrayOf(1))
        ms.addFile(email, album, "c.txt", byteArrayOf(2))
        ms.addUser("other@in.test", "Bo")
        ms.shareItem("other@in.test", ms.addFile("other@in.test", null, "shared.txt", byteArrayOf(3, 4)), email)

        // With no drive or folder given, the listing holds the root's children followed by the
        // items shared with the account.
        val top = od("ListFolder", "email" to email)
        assertEquals(listOf("Album", "shared.txt"), names(top))
        val shared = (top["entries"] as List<Map<String, Any?>>)[1]
        // A shared entry carries its owner's drive id and its own size, 2 bytes.
        assertEquals(ms.driveId("other@in.test"), shared["driveId"])
        assertEquals(2L, shared["size"])

        // The album's three files come two per page; page 1's nextLink fetches the rest, and the
        // last page has no nextLink.
        val page1 = od("ListFolder", "email" to email, "drive_id" to drive, "folder_id" to album)
        assertEquals(listOf("a.png", "b.txt"), names(page1))
        val page2 = od("ListFolder", "email" to email, "drive_id" to drive, "folder_id" to album, "nextLink" to page1["nextLink"])
        assertEquals(listOf("c.txt"), names(page2))
        assertNull(page2["nextLink"])

        val item = od("Get", "email" to email, "drive_id" to drive, "fileId" to pic)
        assertEquals("a.png", item["name"])
        assertEquals(img.size().toLong(), item["size"])

        // For the 300 by 200 image, no small thumbnail is given and the medium one is 176 wide.
        val thumbs = od("ThumbnailLink", "email" to email, "drive_id" to drive, "item_id" to pic)
        val set = (thumbs["value"] as List<Map<String, Any?>>)[0]
        assertNull(set["small"])
        assertEquals(176L, (set["medium"] as Map<String, Any?>)["width"])
    }

    @Test
    fun createFolderUploadAndDownload() {
        val email = "files@in.test"
        signIn(email)
        val drive = ms.driveId(email)
        val made = od("CreateFolder", "email" to email, "drive_id" to drive, "folder_id" to "root", "folder_name" to "Trip")
        // Passing "root" as folder_id puts the new folder under the drive's rootId.
        assertEquals(made["id"], ms.childId(ms.rootId(email), "Trip"))

        val meta = hashMapOf<String, Any>("name" to "n.txt")
        val up = od("Upload", "email" to email, "folderId" to made["id"], "metaData" to meta, "filePath" to file("n", byteArrayOf(1, 2)).path)
        assertEquals(listOf("n.txt"), ms.childNames(made["id"] as String))
        // Uploading again with the id replaces that file's content.
        od("Upload", "email" to email, "id" to up["id"], "folderId" to made["id"], "metaData" to meta, "filePath" to file("n", byteArrayOf(9)).path)
        assertArrayEquals(byteArrayOf(9), ms.content(up["id"] as String))

        // 5 * 512 * 1024 is 2621440 bytes, two and a half 1 MiB ranges.
        val big = ByteArray(5 * 512 * 1024) { it.toByte() }
        val id = ms.addFile(email, null, "big.bin", big)
        val out = file("whole")
        val args = arrayOf("email" to email, "driveId" to drive, "fileId" to id, "filePath" to out.path)
        // With oneChunkOnly false, one call fetches every range.
        assertEquals(hashMapOf("done" to 100L, "path" to out.path), od("Download", *args, "oneChunkOnly" to false))
        assertArrayEquals(big, out.readBytes())

        // chunk by chunk: each call resumes from the cache file's length
        out.delete()
        val c1 = od("Download", *args, "oneChunkOnly" to true)
        // 1048576 of 2621440 bytes is 40 percent; the content waits in a cache file, not at
        // filePath, until the last range.
        assertEquals(40L, c1["done"])
        assertEquals(1024 * 1024L, File(c1["path"] as String).length())
        assertEquals(80L, od("Download", *args, "oneChunkOnly" to true)["done"])
        assertEquals(false, out.exists())
        assertEquals(hashMapOf("done" to 100L, "path" to out.path), od("Download", *args, "oneChunkOnly" to true))
        assertArrayEquals(big, out.readBytes())
        assertEquals(false, File(c1["path"] as String).exists())
    }

    @Test
    fun downloadResumeAndEnd() {
        val email = "resume@in.test"
        signIn(email)
        val drive = ms.driveId(email)
        val id = ms.addFile(email, null, "v.bin", ByteArray(1536 * 1024))
        val out = file("v")
        val args = arrayOf("email" to email, "driveId" to drive, "fileId" to id, "filePath" to out.path, "oneChunkOnly" to true)
        val c1 = od("Download", *args)
        // 1048576 of 1572864 bytes is 66.6 percent, truncated to 66.
        assertEquals(66L, c1["done"])
        // a changed remote file starts a new cache file rather than appending to the old one
        ms.addFile(email, null, "v.bin", ByteArray(1536 * 1024 + 1) { 7 })
        val c2 = od("Download", *args)
        // The new file's first range, 1048576 of 1572865 bytes, still truncates to 66.
        assertEquals(66L, c2["done"])
        assertNotEquals(c1["path"], c2["path"])
        assertEquals(100L, od("Download", *args)["done"])
        // The finished file has the new length, so the old partial content was not reused.
        assertEquals(1536 * 1024 + 1L, out.length())
        // a file that fits in the first range goes straight to the path, no cache file
        val small = ms.addFile(email, null, "s.bin", byteArrayOf(5, 6))
        // Counting the cache dir's files before and after shows that the small download added
        // none.
        val cached = File(c2["path"] as String).parentFile!!.list()!!.size
        assertEquals(100L, od("Download", "email" to email, "driveId" to drive, "fileId" to small, "filePath" to out.path, "oneChunkOnly" to true)["done"])
        assertArrayEquals(byteArrayOf(5, 6), out.readBytes())
        assertEquals(cached, File(c2["path"] as String).parentFile!!.list()!!.size)
        // An id the server does not know answers msg Not found.
        assertEquals("Not found", call(od, "Download", mapOf(*args, "fileId" to "${drive}!0"))["msg"])
    }

    @Test
    fun expiredOrWrongTokenIsAnError() {
        val email = "expire@in.test"
        signIn(email)
        val get = mapOf("email" to email, "drive_id" to ms.driveId(email), "fileId" to ms.rootId(email))
        ok(od, "Get", get)
        ms.expireAccessTokens()
        // After the server expires its access tokens, the cached one is refused and Get fails.
        assertNotEquals(0L, call(od, "Get", get)["rc"])

        signIn("wrong@in.test")
        // A bad access token, stamped with the current time in seconds, is put into the token
        // cache, and ListFolder with it fails.
        OneDrivePlugin.getTokenCache()["wrong@in.test"] = AccountData().apply {
            accessToken = "bad"
            fetchTime = (System.currentTimeMillis() / 1000).toInt()
        }
        assertNotEquals(0L, call(od, "ListFolder", mapOf("email" to "wrong@in.test"))["rc"])

        signIn("revoked@in.test")
        // After the account's refresh tokens are revoked, its next ListFolder fails as well.
        ms.revokeRefreshTokens("revoked@in.test")
        assertNotEquals(0L, call(od, "ListFolder", mapOf("email" to "revoked@in.test"))["rc"])
    }
}
