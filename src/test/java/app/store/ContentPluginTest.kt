/*
 * Checks ContentPlugin both through its channel and through compressImageFile directly. It covers
 * image compression with scaling, EXIF turns and copied tags, reading properties, media scanning,
 * video copy and thumbnail, copying a content URI, media store queries, thumbnails, file and
 * folder picks, and apps that handle an intent. Images are made as blank bitmaps written to the
 * cache dir, with EXIF tags added afterwards. Picks are sent on the binary messenger with their
 * own Result, since the reply comes only after the started activity returns its result.
 */
package app.store

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.ExifInterface.TAG_DATETIME
import android.media.ExifInterface.TAG_GPS_LATITUDE
import android.media.ExifInterface.TAG_ORIENTATION
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection

class ContentPluginTest : AppTest() {
    private val cp = "ContentPlugin"

    private fun file(name: String) = File(activity.cacheDir, name)

    private fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    /** A w x h JPEG with the given EXIF tags. */
    private fun jpeg(name: String, w: Int, h: Int, vararg tags: Pair<String, String>): String {
        val f = file(name)
        // ExifInterface edits an existing file, so the JPEG is written first and saveAttributes
        // then rewrites it with the tags.
        f.outputStream().use { bitmap(w, h).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val exif = ExifInterface(f.path)
        for ((k, v) in tags) exif.setAttribute(k, v)
        exif.saveAttributes()
        return f.path
    }

    private fun size(b: ByteArray) = BitmapFactory.decodeByteArray(b, 0, b.size).let { it.width to it.height }

    /**
     * Returns the plugin's result object; the tests read its data and message without Codec.
     */
    private fun compress(path: String, w: Int, h: Int) = ContentPlugin.compressImageFile(
        hashMapOf("fileName" to path, "outFile" to null, "minWidth" to w, "minHeight" to h, "quality" to 80))

    /** A FileProvider URI of a new file. */
    private fun provided(name: String, bytes: ByteArray): Uri {
        val f = File(activity.filesDir, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(activity, "app.store.fileprovider", f)
    }

    /** Sends a call that is answered after the activity it starts (for action) gives back resultData. */
    private fun picked(method: String, action: String, resultData: Intent): Map<*, *> {
        var reply: Any? = null
        activity.flutterEngine.binaryMessenger.send(cp, method, HashMap<String, Any>(), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Codec.decodeValue(result as ByteArray) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // Takes the activity the plugin started, then feeds resultData back to it as a RESULT_OK
        // result.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, resultData)
        dart.idleUntil { reply != null }
        return reply as Map<*, *>
    }

    @Test
    fun compressTurnsScalesAndCopiesExif() {
        val src = jpeg("c.jpg", 40, 20, TAG_ORIENTATION to "6", TAG_DATETIME to "2020:01:31 12:00:00", TAG_GPS_LATITUDE to "48/1,51/1,0/1")
        val out = file("c-out.jpg").path
        // Orientation 6 turns the 40x20 image by 90 degrees. minHeight -1 sets no bound, so the
        // width bound 5 applies to the turned 20x40 image: the scale is 5/20 and the height 40
        // becomes 10. The reply holds the bytes and EXIF values such as DateTime.
        val data = ok(cp, "Compress", mapOf("fileName" to src, "outFile" to out, "minWidth" to 5, "minHeight" to -1, "quality" to 80)) as Map<*, *>
        assertEquals(5 to 10, size(data["bytes"] as ByteArray))
        assertEquals("2020:01:31 12:00:00", data[TAG_DATETIME])
        assertEquals(5 to 10, size(File(out).readBytes()))
        val exif = ExifInterface(out)
        assertEquals("2020:01:31 12:00:00", exif.getAttribute(TAG_DATETIME))
        // The output file keeps the source's DateTime and GPS tags.
        assertEquals("48/1,51/1,0/1", exif.getAttribute(TAG_GPS_LATITUDE))
    }

    @Test
    fun properties() {
        val src = jpeg("p.jpg", 40, 20, TAG_ORIENTATION to "6", TAG_DATETIME to "2020:01:31 12:00:00")
        // GetProperties gives the stored 40x20 size, not turned, and the orientation as a number.
        assertEquals(hashMapOf("orientation" to 6L, "width" to 40L, "height" to 20L), ok(cp, "GetProperties", mapOf("fileName" to src)))
        val all = ok(cp, "GetAllProperties", mapOf("fileName" to src)) as Map<*, *>
        // GetAllProperties parses DateTime as a date in the default time zone, keeps other tags as
        // text, and adds the file length.
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2020:01:31 12:00:00"), all[TAG_DATETIME])
        assertEquals("6", all[TAG_ORIENTATION])
        assertEquals(File(src).length(), all["length"])
        // a blank date stays as it is
        val blank = jpeg("b.jpg", 4, 2, TAG_DATETIME to "    :  :     :  :  ")
        assertEquals("    :  :     :  :  ", (ok(cp, "GetAllProperties", mapOf("fileName" to blank)) as Map<*, *>)[TAG_DATETIME])
        // no size tags (a PNG): the bitmap's size
        val png = file("p.png").apply { outputStream().use { bitmap(30, 10).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
        // A missing orientation tag reads as 0.
        assertEquals(hashMapOf("orientation" to 0L, "width" to 30L, "height" to 10L), ok(cp, "GetProperties", mapOf("fileName" to png)))
    }

    @Test
    fun scanMediaHandsFolderMediaToScanner() {
        val dir = file("scan").apply { mkdirs() }
        for (n in listOf("a.jpg", "b.mp4", "c.mp3", "d.txt")) File(dir, n).writeText(n)
        // Given a file, ScanMedia scans its folder: the folder itself and its image, video and
        // audio files, but not d.txt.
        ok(cp, "ScanMedia", mapOf("folderName" to File(dir, "d.txt").path))
        assertEquals(setOf(dir.path, "$dir/a.jpg", "$dir/b.mp4", "$dir/c.mp3"), ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun videoCompressAndThumbnail() {
        val video = file("v.mp4").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val out = file("v-out.mp4")
        // This data answers 1 and leaves an exact copy of the input at file_out.
        assertEquals(1L, ok(cp, "CompressVideo", mapOf("file_in" to video.path, "file_out" to out.path)))
        assertArrayEquals(video.readBytes(), out.readBytes())
        // The retriever returns this 16x8 frame at time 0 for the path, and the thumbnail keeps
        // that size.
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, bitmap(16, 8))
        val thumb = file("v.jpg")
        ok(cp, "CreateVideoThumbnail", mapOf("file_in" to video.path, "file_out" to thumb.path))
        assertEquals(16 to 8, size(thumb.readBytes()))
    }

    @Test
    fun copyContentWritesUriBytes() {
        val uri = provided("src.bin", byteArrayOf(1, 2, 3))
        val dest = file("copy.bin")
        // Reads the URI through the content resolver and writes its bytes to a plain path.
        ok(cp, "CopyContent", mapOf("url" to uri.toString(), "path" to dest.path))
        assertArrayEquals(byteArrayOf(1, 2, 3), dest.readBytes())
    }

    /** A row in the media store stand-in. */
    private fun insert(uri: Uri, vararg v: Pair<String, Any>) = activity.contentResolver.insert(uri,
        ContentValues().apply { for ((k, x) in v) if (x is Int) put(k, x) else put(k, x as String) })

    @Test
    fun mediaQueries() {
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data" to "/sd/a.jpg")
        insert(MediaStore.Files.getContentUri("external"), "parent" to 7, "_data" to "/sd/x/b.jpg")
        insert(MediaStore.Files.getContentUri("external"), "parent" to 8, "_data" to "/sd/y/c.jpg")
        // Ids count from 1 in each table, so the images row and the first files row both have _id
        // 1. Rows come back as maps of their set columns, with numbers as Long.
        assertEquals(listOf(hashMapOf("_id" to 1L, "_data" to "/sd/a.jpg")), ok(cp, "GetByType", mapOf("type" to "image")))
        // GetFolderItems filters the files table by parent; QueryContent takes any URI and
        // selection.
        assertEquals(listOf(hashMapOf("_id" to 1L, "parent" to 7L, "_data" to "/sd/x/b.jpg")), ok(cp, "GetFolderItems", mapOf("parent" to 7)))
        assertEquals(listOf(hashMapOf("_id" to 2L, "parent" to 8L, "_data" to "/sd/y/c.jpg")),
            ok(cp, "QueryContent", mapOf("url" to "content://media/external/file", "selection" to "parent = 8")))
    }

    @Test
    fun thumbnails() {
        insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id" to 1, "_data" to "/sd/t1.jpg")
        insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "video_id" to 2, "_data" to "/sd/t2.jpg")
        // GetThumbnail looks up by image_id; GetAllThumbnail lists id and path from the image
        // thumbnails and then the video thumbnails.
        assertEquals("/sd/t1.jpg", ok(cp, "GetThumbnail", mapOf("id" to 1)))
        assertEquals(listOf(listOf(1L, "/sd/t1.jpg"), listOf(2L, "/sd/t2.jpg")), ok(cp, "GetAllThumbnail"))
    }

    @Test
    fun pickFilesAndFolder() {
        val uri = provided("pick.jpg", ByteArray(10))
        val files = picked("PickFiles", Intent.ACTION_GET_CONTENT, Intent().setData(uri))["data"]
        // Each picked URI maps to its name, its media type (1 for jpg, as getMediaType gives), its
        // size and its extension.
        assertEquals(mapOf(uri.toString() to hashMapOf("name" to "pick.jpg", "typ" to 1L, "size" to 10L, "ext" to "jpg")), files)
        // The same map is also pushed to Dart as a receiveIntent call on BasicPlugin.
        assertEquals("BasicPlugin.receiveIntent $files", dart.calls.last().let { "${it.first}.${it.second} ${it.third}" })
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM")
        // The tree's document id primary:DCIM maps to the external storage directory followed by
        // /DCIM.
        assertEquals(Environment.getExternalStorageDirectory().path + "/DCIM", picked("PickFolder", Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(tree))["data"])
        // a media row with no name fails to read: the pick is answered with the error
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_display_name" to "a.jpg")
        val nameless = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "mime_type" to "image/jpeg")!!
        assertNotEquals(0L, picked("PickFiles", Intent.ACTION_GET_CONTENT, Intent().setData(nameless))["rc"])
    }

    @Test
    fun queryIntentActivitiesGivesAppsWithIcons() {
        // Registered with CATEGORY_OPENABLE as well as action and type, the form under which the
        // plugin's query finds it.
        val intent = Intent(Intent.ACTION_SEND).setType("image/png").addCategory(Intent.CATEGORY_OPENABLE)
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.viewer"; name = "com.viewer.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.viewer"; nonLocalizedLabel = "Viewer" }
            }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, info)
        val apps = ok(cp, "QueryIntentActivities", mapOf("action" to Intent.ACTION_SEND, "type" to "image/png")) as List<*>
        val app = apps.single() as List<*>
        assertEquals(listOf("Viewer", "image/png", "com.viewer"), app.take(3))
        // Each app is label, type, package and then icon bytes; the icon is PNG-encoded, so its
        // signature holds PNG at bytes 1 to 3.
        assertEquals("PNG", String(app[3] as ByteArray, 1, 3))
    }

    @Test
    fun compressScaleBoundsTurnsAndMissingFile() {
        val src = jpeg("s.jpg", 40, 20)
        // Bounds are minimum sizes, -1 means none, and images are never enlarged. For 40x20:
        // (-1,5) scales by 5/20 to 10x5, (10,10) by the larger ratio 10/20 to 20x10, and (100,100)
        // stays 40x20.
        for ((bounds, wh) in listOf((-1 to -1) to (40 to 20), (-1 to 5) to (10 to 5), (10 to 10) to (20 to 10), (100 to 100) to (40 to 20))) {
            val r = compress(src, bounds.first, bounds.second)
            assertEquals(wh, size((r.data as Map<*, *>)["bytes"] as ByteArray))
        }
        // Orientations 2 to 4 keep the sides, so width 5 gives 5x2 (20*5/40 = 2.5, rounded down).
        // Orientations 5 to 8 swap them to 20x40, which gives 5x10.
        for ((o, wh) in listOf(2 to (5 to 2), 3 to (5 to 2), 4 to (5 to 2), 5 to (5 to 10), 7 to (5 to 10), 8 to (5 to 10))) {
            val r = compress(jpeg("o$o.jpg", 40, 20, TAG_ORIENTATION to "$o"), 5, -1)
            assertEquals("orientation $o", wh, size((r.data as Map<*, *>)["bytes"] as ByteArray))
        }
        // A missing file and a file that does not decode as an image fail with different messages.
        assertEquals("File /no.jpg does not exist", compress("/no.jpg", -1, -1).message)
        val text = file("t.jpg").apply { writeText("no image") }.path
        assertEquals("No readable file $text", compress(text, -1, -1).message)
    }
}
