/*
 * Tests PhotoSharePlugin against the local database, the hub's app and Google servers, toasts and
 * the log. The Sync methods push rows changed here and store rows changed on the server, tracking
 * a ts per row and a last server ts per table. AcceptPaths and AcceptUris import files into the
 * PhotoShare media dir, shrink images, zip with a password, queue videos for compression and sync
 * the new items. A background wake runs the downloader, which is gated by dnld_flg and the network
 * type, and the video compression queue.
 */
package app.store

import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.random.Random
import net.lingala.zip4j.ZipFile
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import prcj.common.Appl

class PhotoShareTest : AppTest() {
    private val ps = "PhotoSharePlugin"
    /**
     * Imported and downloaded files are found here under the item id plus their extension.
     */
    private val media get() = AppUtils.getExternalMediaDir(activity, "PhotoShare").data as String

    /**
     * Every test starts with this instance row, inst_id 7.
     */
    @Before
    fun instance() = db.settings().putMap("instance", hashMapOf("inst_id" to 7))

    /** A row changed here: the table's columns in order, data as its list of values. */
    private fun local(table: String, vararg row: Any?) =
        db.execute("Insert Into $table Values (${row.joinToString { "?" }})", *row.map { if (it is List<*>) Codec.encodeText(it) else it }.toTypedArray())

    /**
     * The id is put straight into the SQL, so only numeric ids are passed.
     */
    private fun ts(table: String, id: Int) = db.query("Select ts From $table Where id = $id")[0][0]

    private fun wake(cond: () -> Boolean) {
        ok("BasicPlugin", "BackgroundServiceWake")
        // Waits for both background workers to finish as well as for cond, so asserts never see a
        // run still in progress.
        dart.idleUntil { PhotoShareDownloader.getActiveCount() == 0 && VideoCompressTask.getActiveCount() == 0 && cond() }
    }

    /**
     * NOT_ROAMING is added only when asked, so a cellular network without it counts as roaming.
     */
    private fun net(transport: Int, notRoaming: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        if (notRoaming) shadowOf(caps).addCapability(NET_CAPABILITY_NOT_ROAMING)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test // job 39
    fun syncSendsLocalChangesAndStoresServerChanges() {
        // tsAt is the index of ts in the server's copy of the row; after the call the local ts of
        // the sent row equals the server's, and the server's own row is stored locally with the ts
        // that putRow returned.
        fun sync(method: String, table: String, tsAt: Int, mine: List<Any?>, theirs: List<Any?>) {
            local(table, *mine.toTypedArray())
            val serverTs = hub.app.putRow(table, theirs)
            // The returned map counts rows per table, at least 2 here: the one sent and the one
            // received.
            assertTrue(((ok(ps, method) as Map<*, *>)[table] as Long) >= 2)
            val sent = hub.app.row(table, mine[0])!!
            assertEquals(mine.last(), sent.last())
            assertEquals((sent[tsAt] as Int).toLong(), ts(table, mine[0] as Int))
            assertEquals(serverTs.toLong(), ts(table, theirs[0] as Int))
        }
        // The link row goes in first, so SyncFldrItm sends it as well; afterwards its local ts is
        // no longer 0.
        local("ps_fldr_itm", 9103, 9105, 0, listOf(null))
        sync("SyncGusr", "gusr", 1, listOf(9101, 0, listOf("Ann"), "ann"), listOf(9102, 0, listOf("Bob"), "bob"))
        // ps_fldr rows have one more column ahead of ts, so ts is read at index 2 instead of 1.
        sync("SyncFldr", "ps_fldr", 2, listOf(9103, 1, 0, listOf("Trip")), listOf(9104, 1, 0, listOf("Home")))
        sync("SyncFldrItm", "ps_itm", 1, listOf(9105, 0, listOf(0L, "a.jpg")), listOf(9106, 0, listOf(0L, "b.jpg")))
        assertEquals(listOf(null), hub.app.row("ps_fldr_itm", 9103, 9105)!![3])
        assertNotEquals(0L, db.query("Select ts From ps_fldr_itm Where itm_id = 9105")[0][0])
    }

    @Test // the sync's ts bookkeeping: id-only sync, rows changed here kept, last server ts per table, force, server failure
    fun syncBookkeeping() {
        local("ps_itm", 9501, 0, listOf(0, "mine"))
        local("ps_itm", 9502, 0, listOf(0, "here"))
        local("ps_fldr_itm", 9500, 9501, 0, listOf(null))
        local("ps_fldr_itm", 9500, 9502, 0, listOf(null))
        hub.app.putRow("ps_itm", listOf(9502, 0, listOf(0, "there")))
        // With item_id, only item 9501 and its link are sent; the 9502 link stays local.
        ok(ps, "SyncFldrItm", mapOf("item_id" to 9501))
        assertNotNull(hub.app.row("ps_fldr_itm", 9500, 9501))
        assertNull(hub.app.row("ps_fldr_itm", 9500, 9502))
        // The server's "there" does not overwrite 9502, which was changed here and keeps ts 0.
        assertEquals(listOf(0L, "here"), Codec.decode(db.query("Select data From ps_itm Where id = 9502")[0][0] as String))
        assertEquals(0L, ts("ps_itm", 9502))
        assertEquals(hub.app.ts.toLong(), db.settings().getValue("sync_ts_ps_fldr_itm"))
        // A full sync then sends the rest: one item and one link.
        assertEquals(mapOf("ps_itm" to 1L, "ps_fldr_itm" to 1L), ok(ps, "SyncFldrItm"))
        assertEquals(listOf(0L, "here"), hub.app.row("ps_itm", 9502)!![2])
        db.execute("Delete From ps_itm Where id = 9501")
        // Server row 9501 is older than the stored sync_ts_ps_itm, so it is not fetched again and
        // the count is 0.
        assertEquals(0L, (ok(ps, "SyncFldrItm") as Map<*, *>)["ps_itm"])
        // Forcing ignores the stored ts and brings 9501 back with the server's ts.
        assertTrue(PhotoShareSync.syncItems(db, null, true).isSuccess())
        assertEquals((hub.app.row("ps_itm", 9501)!![1] as Int).toLong(), ts("ps_itm", 9501))
        // Nothing answers on port 1, so the sync returns a nonzero rc.
        Appl.serverUrl = "http://127.0.0.1:1/"
        assertNotEquals(0L, call(ps, "SyncGusr")["rc"])
    }

    @Test // job 40: AcceptPaths
    fun acceptPathsImportsCompressesLinksQueuesAndSyncs() {
        val img = File(activity.cacheDir, "big.jpg")
        // A fixed seed makes the noisy image the same each run; at JPEG quality 100 it stays above
        // 500000 bytes, so shrinking shows.
        val r = Random(1)
        img.outputStream().use { Bitmap.createBitmap(IntArray(1000 * 1000) { r.nextInt() }, 1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val clip = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2000)) }
        assertTrue(img.length() > 500000)
        val ids = (ok(ps, "AcceptPaths", mapOf("folder_id" to 9201, "sub_folder_id" to 9202, "paths" to arrayListOf(img.path, clip.path))) as List<*>)
            .map { (it as Long).toInt() }
        val row = PsItemRow.findById(db, ids[0])!!
        val copy = File(media, row.key)
        // The stored copy is smaller than the source but not empty, and its size is what the row
        // records.
        assertTrue(copy.length() in 1 until img.length())
        assertEquals(copy.length().toInt(), row.fileSize)
        assertEquals(1, row.mediaType)
        assertArrayEquals(clip.readBytes(), File(media, "${ids[1]}.mp4").readBytes())
        // The video is copied unchanged and queued under its media path, with its folder and item
        // ids.
        assertEquals(hashMapOf("fldrId" to 9201L, "itmId" to ids[1].toLong()), db.get("compress_queue", "$media/${ids[1]}.mp4"))
        assertEquals(9202, ItemRecord.findOne(db, 9201, ids[1])!!.subFldrId)
        assertEquals(clip.path, PsdItemRow.findById(db, ids[1])!!.path)
        for (id in ids) {
            assertEquals((hub.app.row("ps_itm", id)!![1] as Int).toLong(), ts("ps_itm", id))
            // The sub folder id travels to the server as the first value of the link's data.
            assertEquals(9202L, (hub.app.row("ps_fldr_itm", 9201, id)!![3] as List<*>)[0])
        }
        // One toast per file, counting up to the number of paths.
        assertTrue(ShadowToast.showedToast("Processing 1 of 2") && ShadowToast.showedToast("Processing 2 of 2"))
    }

    @Test // job 40: AcceptUris with a password
    fun acceptUrisEncryptsIntoZipAndSyncs() {
        val f = File(activity.cacheDir, "note.txt").apply { writeText("hello") }
        val uri = Uri.fromFile(f).toString()
        val id = ((ok(ps, "AcceptUris", mapOf("folder_id" to 9211, "password" to "pw",
            "intent_map" to hashMapOf(uri to hashMapOf("name" to "note.txt", "size" to 5)))) as List<*>)[0] as Long).toInt()
        val zip = ZipFile("$media/$id.zip", "pw".toCharArray())
        assertTrue(zip.isEncrypted)
        assertEquals("hello", zip.getInputStream(zip.getFileHeader("data")).reader().readText())
        assertFalse(File(media, "$id.txt").exists())
        // The item's source path is the URI string, and its title is the name given in intent_map.
        assertEquals(uri, PsdItemRow.findById(db, id)!!.path)
        assertEquals("note.txt", PsItemRow.findById(db, id)!!.title)
        assertNotNull(hub.app.row("ps_fldr_itm", 9211, id))
        assertEquals((hub.app.row("ps_itm", id)!![1] as Int).toLong(), ts("ps_itm", id))
        assertTrue(ShadowToast.showedToast("Processing 1 of 1"))
    }

    @Test // job 41
    fun uriInfoAndDownloadUri() {
        val f = File(activity.cacheDir, "pic.png").apply { writeBytes(ByteArray(300) { 7 }) }
        val uri = activity.contentResolver.insert(Uri.parse("content://media/external/images/media"),
            ContentValues().apply { put("_display_name", "x.png"); put("_data", f.path); put("mime_type", "image/png") })!!
        val info = ok(ps, "UriInfo", mapOf("uri" to uri.toString())) as Map<*, *>
        // The name comes from the file in _data, not from _display_name; last_modified is the
        // file's time in milliseconds divided by 1000.
        assertEquals(mapOf("name" to "pic.png", "typ" to 1L, "size" to 300L, "last_modified" to f.lastModified() / 1000,
            "local_path" to f.path, "ext" to "png"), info)
        // with no file, the provider's date_modified, which is in seconds
        val noFile = activity.contentResolver.insert(Uri.parse("content://media/external/images/media"),
            ContentValues().apply { put("_display_name", "y.jpg"); put("date_modified", 1700000000) })!!
        assertEquals(1700000000L, (ok(ps, "UriInfo", mapOf("uri" to noFile.toString())) as Map<*, *>)["last_modified"])
        // DownloadUri copies the content into the cache_content dir and returns the new file's
        // path.
        val path = ok(ps, "DownloadUri", mapOf("uri" to uri.toString())) as String
        assertTrue(path.startsWith(AppUtils.getExternalFilesDir(activity, "cache_content").toString()))
        assertArrayEquals(f.readBytes(), File(path).readBytes())
    }

    @Test // job 42
    fun downloaderFetchesDriveItemsOfDownloadFolders() {
        net(TRANSPORT_WIFI, false)
        var reply: Any? = null
        // Sign-in goes through the binary messenger; the plugin opens an activity for result that
        // the next line answers with an email.
        activity.flutterEngine.binaryMessenger.send("GooglePlugin", "signIn", null, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, Intent().putExtra("email", "dl@ps.test"))
        dart.idleUntil { reply != null }
        // The reply is encoded bytes whose data map holds the account id used for the Drive items.
        val acct = ((Codec.decodeValue(reply as ByteArray) as Map<*, *>)["data"] as Map<*, *>)["acct_id"]
        val bytes = Random.nextBytes(3000)
        val fileId = hub.google.addDriveFile("d.jpg", bytes)
        val fts = hub.app.putRow("ps_fldr", listOf(9301, 0, 0, listOf("Shared")))
        hub.app.putRow("ps_itm", listOf(9302, 0, listOf(acct, "d.jpg", fileId, 4, 3000, 0, "jpg", 1, null, null)))
        hub.app.putRow("ps_fldr_itm", listOf(9301, 9302, 0, listOf(null)))
        // dnld_flg 1 on psd_fldr marks the folder for download; the profile flag below allows
        // downloads on Wi-Fi.
        db.execute("Insert Into psd_fldr(id, dnld_flg) Values (9301, 1)")
        // and a folder whose item's Drive file is gone: its download fails and the run goes on
        hub.app.putRow("ps_fldr", listOf(9311, 0, 0, listOf("Gone")))
        hub.app.putRow("ps_itm", listOf(9303, 0, listOf(acct, "e.jpg", "gone", 4, 30, 0, "jpg", 1, null, null)))
        hub.app.putRow("ps_fldr_itm", listOf(9311, 9303, 0, listOf(null)))
        db.execute("Insert Into psd_fldr(id, dnld_flg) Values (9311, 1)")
        db.settings().putMap("profile", hashMapOf("dnld_flg" to 1))
        // Waits for two downloadItem calls to the dart side.
        wake { dart.calls.count { it.second == "downloadItem" } == 2 }
        val file = File(media, "9302.jpg")
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(mapOf("id" to 9302, "done" to 100, "path" to file.path), dart.calls.last().third)
        // The item's rev 4 is copied from the server row.
        assertEquals(4, PsdItemRow.findById(db, 9302)!!.rev)
        assertEquals(0, PsdFolderRow.findById(db, 9301)!!.dnldTs)
        // The folder's dnldTs stays 0 after the first wake and takes the server folder's ts on the
        // next.
        wake { PsdFolderRow.findById(db, 9301)!!.dnldTs == fts }
        // The missing Drive file leaves no file and an openTs of 0.
        assertEquals(0, PsdItemRow.findById(db, 9303)!!.openTs)
        assertFalse(File(media, "9303.jpg").exists())
    }

    @Test // PhotoShareDownloader's connection levels: dnld_flg 0 off, 1 wifi, 2 mobile, 3 roaming
    fun downloaderConnectionLevels() {
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Traced: cellular without NOT_ROAMING gives level 3, above flag 2; cellular with it gives
        // level 2, above flag 1; Wi-Fi passes flag 1 whether roaming or not; no active network
        // gives no connection even at flag 3.
        for ((flg, set, msg) in listOf(
            Triple(0, { net(TRANSPORT_WIFI, true) }, "Download is off"),
            Triple(2, { net(TRANSPORT_CELLULAR, false) }, "Download is off connectionLevel: 3 syncFlg: 2"),
            Triple(2, { net(TRANSPORT_CELLULAR, true) }, "Nothing to download"),
            Triple(1, { net(TRANSPORT_CELLULAR, true) }, "Download is off connectionLevel: 2 syncFlg: 1"),
            Triple(1, { net(TRANSPORT_WIFI, false) }, "Nothing to download"),
            Triple(3, { cm.setActiveNetworkInfo(null) }, "Not connected to internet"))) {
            set()
            db.settings().putMap("profile", hashMapOf("dnld_flg" to flg))
            ShadowLog.clear()
            // Each case clears the log and waits for the "prcj" tag, so the last message belongs
            // to this case.
            wake { ShadowLog.getLogsForTag("prcj").isNotEmpty() }
            assertEquals(msg, ShadowLog.getLogsForTag("prcj").last().msg)
        }
    }

    @Test // job 43; a video that cannot be compressed leaves the queue and the next is still compressed
    fun videoQueueMarksRecordsChanged() {
        val clip = File(activity.cacheDir, "v.mp4").apply { writeBytes(ByteArray(4000)) }
        // The first entry points at a file that does not exist, and both entries name item 9401.
        db.put("compress_queue", File(activity.cacheDir, "gone.mp4").path, hashMapOf("fldrId" to 9402, "itmId" to 9401))
        PsItemRow().apply { id = 9401; ts = 5; acctId = 0 }.save(db)
        db.execute("Insert Into psd_fldr(id, upld_ts) Values (9402, 9)")
        db.put("compress_queue", clip.path, hashMapOf("fldrId" to 9402, "itmId" to 9401))
        // Waits until both entries have left the queue.
        wake { db.query("Select id From compress_queue").isEmpty() }
        val row = PsItemRow.findById(db, 9401)!!
        // Item ts 5 and folder upld_ts 9 are reset to 0, marking both as changed here.
        assertEquals(0, row.ts)
        assertEquals(4000, row.fileSize)
        assertEquals(0, PsdFolderRow.findById(db, 9402)!!.upldTs)
    }
}
