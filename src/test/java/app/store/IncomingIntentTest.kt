package app.store

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class IncomingIntentTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var photo: File

    /** Launched sharing a media store row whose file is on the device. */
    override fun launchIntent(): Intent {
        // The 5-byte file is written before the row is inserted so that the row's _data names an
        // existing file.
        photo = File(app.getExternalFilesDir("in"), "p.jpg").apply { writeBytes(ByteArray(5)) }
        val row = ContentValues().apply { put("_data", photo.path); put("_display_name", "shown.jpg"); put("mime_type", "image/jpeg") }
        val uri = app.contentResolver.insert(Uri.parse("content://media/external/images/media"), row)
        return Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)
    }

    private fun received() = db.settings().getMap("receiveIntent")!!

    @Test
    fun sharedItemsStoredAndLinksPassedToDart() {
        val item = received()[photo.path] as Map<*, *>
        // The name comes from the file path, not from the shown.jpg display name.
        assertEquals(listOf("p.jpg", 5L, photo.path, "jpg", 1L), listOf("name", "size", "local_path", "ext", "typ").map { item[it] })
        // Storing the launch share makes no call to Dart.
        assertTrue(dart.calls.isEmpty())

        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).apply { clipData = ClipData.newPlainText("t", "a\r\nb") })
        dart.idleUntil { dart.calls.isNotEmpty() }
        assertEquals(Triple("BasicPlugin", "receiveIntent", mapOf("action" to "receiveItems")), dart.calls[0])
        // The CR LF in the shared text becomes LF, both in the key and in plain_text, and the
        // photo from launch stays in the map.
        assertEquals(mapOf("plain_text" to "a\nb", "typ" to 4L), received()["text://a\nb"])
        assertTrue(photo.path in received())

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/shared?uuid=u1")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("customscheme://photoshare/onedrive_auth?code=c1")))
        dart.idleUntil { dart.calls.size == 3 }
        assertEquals(mapOf("action" to "uuid", "uuid" to "u1"), dart.calls[1].third)
        assertEquals(mapOf("action" to "oneDriveAuth", "authCode" to "c1"), dart.calls[2].third)
    }

    @Test
    fun uriFileInfoFallbacks() {
        // For a media row that does not exist, the last segment of the uri becomes the name, and
        // no size or ext is given.
        assertEquals(hashMapOf("name" to "999"), AppUtils.getUriFileInfo("content://media/external/images/media/999").data)
        val f = File(app.getExternalFilesDir("t"), "a.txt").apply { writeText("hi") }
        // A fileprovider uri under external_files resolves to the file in the external files dir,
        // which supplies its real size and extension.
        assertEquals(hashMapOf("name" to "a.txt", "size" to 2L, "ext" to "txt"),
            AppUtils.getUriFileInfo("content://app.store.fileprovider/external_files/t/${f.name}").data)
    }
}
