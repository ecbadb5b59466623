/*
 * Exposes Android media and content operations to Flutter over a method channel: JPEG
 * recompression with EXIF orientation handling, file and EXIF property reads, MediaStore queries,
 * media scanning, video compression and thumbnails, and the system file and folder pickers. Each
 * handler reads named arguments from a MethodCall and answers its MethodChannel.Result. Quick work
 * answers on the calling thread; heavier work runs in a GlobalScope coroutine on
 * Dispatchers.Default and answers through rsltMain. The pickers only start an activity with
 * request code 53004 or 53002. The answer for a started picker comes later from onActivityResult,
 * which matches those same codes.
 */
package app.store

import android.app.Activity
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import video.VideoCompressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.ParsePosition
import java.text.SimpleDateFormat
import prcj.common.MainActivity

class ContentPlugin : BasePlugin("ContentPlugin") {

    /**
     * Each handler is registered by function reference, so renaming one of these methods changes
     * what is registered.
     */
    override fun initialize() {
        registerMethod(this::CopyContent)
        registerMethod(this::GetFolderItems)
        registerMethod(this::GetByType)
        registerMethod(this::QueryContent)
        registerMethod(this::GetThumbnail)
        registerMethod(this::GetAllThumbnail)
        registerMethod(this::GetProperties)
        registerMethod(this::GetAllProperties)
        registerMethod(this::ScanMedia)
        registerMethod(this::Compress)
        registerMethod(this::PickFiles)
        registerMethod(this::PickFolder)
        registerMethod(this::QueryIntentActivities)
        registerMethod(this::CreateVideoThumbnail)
        registerMethod(this::CompressVideo)
    }

    companion object {

        /**
         * Decodes fileName, optionally subsamples it, undoes its EXIF orientation in the pixels,
         * and re-encodes it as JPEG at quality (0–100). The JPEG bytes are always returned under
         * "bytes". When outFile is given, they are also written there along with up to five copied
         * EXIF tags. A minWidth or minHeight of -1 means that side sets no limit; both -1 skips
         * subsampling entirely.
         */
        fun compressImageFile(pMap: HashMap<String, Any?>): Result {
            val fileName = pMap["fileName"] as String
            val outFile = pMap["outFile"] as String?
            val minHeight = pMap["minHeight"] as Int
            val minWidth = pMap["minWidth"] as Int
            val quality = pMap["quality"] as Int
            val file = File(fileName)
            if (!file.exists()) {
                return Result.error("File $fileName does not exist")
            }
            // oOpts stays null unless a size limit is given. oExif stays null if the EXIF read
            // fails, and then no tags are copied to outFile.
            var oOpts: BitmapFactory.Options? = null
            var oExif: ExifInterface? = null
            var orientation = ExifInterface.ORIENTATION_NORMAL
            try {
                oExif = ExifInterface(fileName)
                orientation = oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                    orientation = ExifInterface.ORIENTATION_NORMAL
                }
            } catch (t: Throwable) {
                AppUtils.logError(t.message)
            }
            // The file is read into memory once, so the bounds-only decode and the real decode
            // below use the same bytes.
            val bytes = file.readBytes()
            if (minHeight != -1 || minWidth != -1) {
                oOpts = BitmapFactory.Options()
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                oOpts.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, oOpts)
                var outw = oOpts.outWidth.toFloat()
                var outh = oOpts.outHeight.toFloat()
                // These four orientations turn the image a quarter turn, so width and height are
                // swapped. The limits are then compared against the upright size, not the stored
                // one.
                if (orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270
                ) {
                    val t = outw
                    outw = outh
                    outh = t
                }
                // With a limit of -1 the quotient is negative, so that side is ignored below.
                // Example: upright 4000x3000 with limits 1000x1000 gives sw=4 and sh=3; the
                // smaller, 3, is used, and scale never drops below 1.
                val sw = outw / minWidth
                val sh = outh / minHeight
                var scale = if (sw < 0) {
                    Math.max(1f, sh)
                } else if (sh < 0) {
                    Math.max(1f, sw)
                } else {
                    Math.max(1f, Math.min(sw, sh))
                }
                // The float is truncated to an int. BitmapFactory also rounds a sample size down
                // to a power of two, so 3 decodes at half size, 2000x1500.
                oOpts.inSampleSize = scale.toInt()
                oOpts.inJustDecodeBounds = false
                oOpts.inTempStorage = ByteArray(16 * 1024)
            }
            // A sample size of 1 adds nothing, so the image is then decoded without options at
            // full size.
            var bitmap: Bitmap? = if (oOpts != null && oOpts.inSampleSize > 1)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, oOpts)
            else
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap == null) {
                return Result.error("No readable file $fileName")
            }
            // The pixels are turned or mirrored to match the EXIF orientation. The written JPEG
            // therefore has no orientation tag and needs no further rotation. Orientation values
            // not listed leave the matrix as identity.
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                    // A vertical flip is built as a 180° turn followed by a horizontal mirror.
                    // Transpose and transverse are likewise a quarter turn plus a mirror.
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                        matrix.setRotate(180f)
                        matrix.postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        matrix.setRotate(90f)
                        matrix.postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        matrix.setRotate(-90f)
                        matrix.postScale(-1f, 1f)
                    }
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            bos.close()
            val bs = bos.toByteArray()
            val mResult = HashMap<String, Any?>()
            mResult["bytes"] = bs
            // Only the date and GPS tags that exist in the source are copied. Each one copied is
            // also added to the result map under its EXIF tag name. A failure while copying is
            // logged and does not fail the call, because the image is already written.
            if (outFile != null) {
                File(outFile).writeBytes(bs)
                if (oExif != null) {
                    try {
                        val tags = arrayOf(ExifInterface.TAG_DATETIME, ExifInterface.TAG_GPS_LATITUDE,
                            ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
                            ExifInterface.TAG_GPS_LONGITUDE_REF)
                        val nExif = ExifInterface(outFile)
                        for (tag in tags) {
                            val value = oExif.getAttribute(tag) ?: continue
                            mResult[tag] = value
                            nExif.setAttribute(tag, value)
                        }
                        nExif.saveAttributes()
                    } catch (t: Throwable) {
                        AppUtils.logError(t.message)
                    }
                }
            }
            return Result.successWithData(mResult)
        }
    }

    /**
     * The argument map is passed through unchanged as compressImageFile's parameters. The decode
     * and encode run off the calling thread.
     */
    private fun Compress(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST") val map = call.arguments as HashMap<String, Any?>
        GlobalScope.launch(Dispatchers.Default) {
            rsltMain(result, compressImageFile(map))
        }
    }

    /**
     * Answers with the file's lastModified and length plus any of the listed EXIF tags present in
     * it. A file that cannot be opened by ExifInterface still gets the two file values. A missing
     * file gives 0 for both, which is how java.io.File reports it.
     */
    private fun GetAllProperties(call: MethodCall, result: MethodChannel.Result) {
        val fileName = call.argument<String>("fileName")!!
        val file = File(fileName)
        val map = HashMap<String, Any?>()
        map["lastModified"] = file.lastModified()
        map["length"] = file.length()
        var exifInterface: ExifInterface? = null
        try {
            exifInterface = ExifInterface(fileName)
        } catch (ignored: Exception) {
        }
        if (exifInterface != null) {
            val tags = arrayOf(ExifInterface.TAG_DATETIME, ExifInterface.TAG_COPYRIGHT,
                ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_IMAGE_WIDTH,
                ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL, ExifInterface.TAG_IMAGE_DESCRIPTION,
                ExifInterface.TAG_ARTIST)
            for (tag in tags) {
                val value = exifInterface.getAttribute(tag) ?: continue
                map[tag] = value
                if (tag == ExifInterface.TAG_DATETIME) {
                    // EXIF DateTime uses colons in the date part, for example "2020:01:31
                    // 12:00:00". The reply carries a Date object for this tag instead of the raw
                    // string; a blank or malformed date stays as the raw string.
                    val date = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(value, ParsePosition(0))
                    if (date != null) map[tag] = date
                }
            }
        }
        replyValue(result, map)
    }

    /**
     * Answers orientation (0 when unknown), width and height. EXIF dimensions are tried first.
     */
    private fun GetProperties(call: MethodCall, result: MethodChannel.Result) {
        val fileName = call.argument<String>("fileName")!!
        var width = -1
        var height = -1
        var orientation = 0
        try {
            val exif = ExifInterface(fileName)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            // A dimension tag that is absent (-1) or 0 (ExifInterface's default for an image
            // without one) leaves the size to the bitmap fallback below.
            width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1)
            height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1)
        } catch (t: Throwable) {
            AppUtils.logError(t.message)
        }
        // A bounds-only decode fills both sizes from the image itself. If the file cannot be
        // decoded, BitmapFactory reports -1 for both.
        if (width <= 0) {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(fileName, bmOptions)
            width = bmOptions.outWidth
            height = bmOptions.outHeight
        }
        val map = HashMap<String, Any?>()
        map["orientation"] = orientation
        map["width"] = width
        map["height"] = height
        replyValue(result, map)
    }

    /**
     * Asks the media scanner to index a folder and its direct image, video and audio files, as
     * classified by AppUtils.getMediaType. A file path scans its parent folder instead. Subfolders
     * are not descended into.
     */
    private fun ScanMedia(call: MethodCall, result: MethodChannel.Result) {
        var folderName = call.argument<String>("folderName")!!
        var myFile = File(folderName)
        if (myFile.isFile) {
            myFile = myFile.parentFile
        }
        folderName = myFile.absolutePath
        val files = myFile.listFiles()
        val paths = ArrayList<String>()
        // The folder path itself is added first, so the list is never empty and the else branch
        // always runs. A folder that can't be listed (missing, unreadable) has no files.
        paths.add(folderName)
        for (f in files ?: emptyArray()) {
            val name = f.name
            val type = AppUtils.getMediaType(name)
            if (type == MediaType.Image.value
                || type == MediaType.Video.value
                || type == MediaType.Audio.value
            ) {
                paths.add(f.absolutePath)
            }
        }
        if (paths.isEmpty()) {
            replyValue(result)
        } else {
            // The reply is sent right after the scan is requested, so Flutter is answered before
            // scanning finishes. Each completed path is only logged.
            MediaScannerConnection.scanFile(context, paths.toTypedArray(), null) { path, _ ->
                AppUtils.logError("Scanned $path")
            }
            replyValue(result)
        }
    }

    /**
     * Compresses the video at file_in into file_out in the background. It answers with the value
     * VideoCompressor.compress returns, or with the thrown error.
     */
    fun CompressVideo(call: MethodCall, result: MethodChannel.Result) {
        val fromPath = call.argument<String>("file_in")!!
        val toPath = call.argument<String>("file_out")!!
        GlobalScope.launch(Dispatchers.Default) {
            try {
                var lastValue = 0f
                val ok = VideoCompressor().compress(fromPath, toPath, 2) {
                    // Progress is logged only after it has risen by more than 5 since the last
                    // log. For example, reports of 0, 3, 6, 9 and 12 log only at 6 and 12.
                    if (it - lastValue > 5) {
                        AppUtils.logError("Compress $fromPath - $it")
                        lastValue = it
                    }
                }
                rsltMain(result, Result.successWithData(ok))
            } catch (t: Throwable) {
                AppUtils.logException(t)
                rsltMain(result, Result.fromThrowable(t))
            }
        }
    }

    /**
     * Copies the content at a URI (for example one returned by a picker) into the file at path
     * through the content resolver.
     */
    fun CopyContent(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url")!!
        val path = call.argument<String>("path")!!
        val uri = Uri.parse(url)
        val inputStream = contentResolver.openInputStream(uri)
        if (inputStream == null) {
            replyErrorMsg(result, "OpenInputStream error")
            return
        }
        AppUtils.saveStreamToFile(inputStream, path)
        replyValue(result)
    }

    /**
     * Writes the first video frame, at time 0, as a JPEG at quality 70. A video with no
     * retrievable frame makes frame null. The !! then throws, and that error is caught and
     * returned like any other failure.
     */
    fun CreateVideoThumbnail(call: MethodCall, result: MethodChannel.Result) {
        val fromPath = call.argument<String>("file_in")!!
        val toPath = call.argument<String>("file_out")!!
        GlobalScope.launch(Dispatchers.Default) {
            try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(fromPath)
                val frame = retriever.getFrameAtTime(0)
                // The retriever is released as soon as the frame is taken, before the slower
                // compress and write.
                retriever.release()
                FileOutputStream(toPath).use { frame!!.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                rsltMain(result, Result.success())
            } catch (t: Throwable) {
                AppUtils.logException(t)
                rsltMain(result, Result.fromThrowable(t))
            }
        }
    }

    /**
     * Answers with a list of two-element arrays, [media id, thumbnail file path]: all image
     * thumbnails first, then all video thumbnails. A query that returns no cursor adds nothing.
     */
    fun GetAllThumbnail(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
        val list = ArrayList<Any?>()
        var cursor = context.contentResolver.query(
            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA), null, null, null
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(arrayOf(cursor.getLong(0), cursor.getString(1)))
            }
            cursor.close()
        }
        cursor = context.contentResolver.query(
            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA), null, null, null
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(arrayOf(cursor.getLong(0), cursor.getString(1)))
            }
            cursor.close()
        }
        replyValue(result, list)
    }

    /**
     * Lists every column of every row for one media type. Any type other than "video" or "audio"
     * falls back to images. The query runs in the background and answers through rsltMain.
     */
    fun GetByType(call: MethodCall, result: MethodChannel.Result) {
        val type = call.argument<String>("type")!!
        val externalBaseUri = when (type) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        GlobalScope.launch(Dispatchers.Default) {
            val cursor = context.contentResolver.query(externalBaseUri, null, null, null, null)!!
            rsltMain(result, AppUtils.readCursor(cursor))
        }
    }

    /**
     * Lists every Files row whose parent column equals the given id, on the calling thread. The
     * int id is written straight into the selection string.
     */
    fun GetFolderItems(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<Int>("parent")!!
        val externalBaseUri = MediaStore.Files.getContentUri("external")
        val cursor = context.contentResolver.query(externalBaseUri, null, "parent = $id", null, null)!!
        replyRslt(result, AppUtils.readCursor(cursor))
    }

    /**
     * Finds an image's thumbnail path by image id. When several rows match, the last one wins;
     * with none, the reply is null.
     */
    fun GetThumbnail(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<Int>("id")!!
        val externalBaseUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
        val cursor = context.contentResolver.query(
            externalBaseUri, arrayOf(MediaStore.Images.Thumbnails.DATA),
            "image_id = $id", null, null
        )
        if (cursor == null) {
            replyValue(result)
            return
        }
        var path: String? = null
        while (cursor.moveToNext()) {
            path = cursor.getString(0)
        }
        cursor.close()
        AppUtils.logError(path)
        replyValue(result, path)
    }

    /**
     * Opens the system content picker. A missing or null type means any MIME type, and multiple
     * selection is on unless allow_multiple is false. package_name, when given, limits the intent
     * to that one app. Only a failure to start is answered here; a completed pick is answered in
     * onActivityResult under 53004.
     */
    fun PickFiles(call: MethodCall, result: MethodChannel.Result) {
        val type = if (call.hasArgument("type"))
            call.argument<String>("type") ?: "*/*"
        else
            "*/*"
        val allowMultiple = call.argument<Boolean>("allow_multiple") ?: true
        val packageName = call.argument<String>("package_name")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = type
        if (packageName != null) {
            intent.setPackage(packageName)
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        try {
            activity.startActivityForResult(intent, 53004)
        } catch (t: Throwable) {
            replyException(result, t)
        }
    }

    /**
     * Opens the system folder-tree picker. The chosen folder is answered in onActivityResult under
     * 53002.
     */
    fun PickFolder(call: MethodCall, result: MethodChannel.Result) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        try {
            activity.startActivityForResult(intent, 53002)
        } catch (t: Throwable) {
            replyException(result, t)
        }
    }

    /**
     * Runs a free-form query on any content URI, returning all columns. A null selection returns
     * every row.
     */
    fun QueryContent(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url")!!
        val selection = call.argument<String>("selection")
        val uri = Uri.parse(url)
        val cursor = context.contentResolver.query(uri, null, selection, null, null)
        replyRslt(result, AppUtils.readCursor(cursor))
    }

    fun QueryIntentActivities(call: MethodCall, result: MethodChannel.Result) {
        val action = call.argument<String>("action")!!
        var type = call.argument<String>("type")
        val list = ArrayList<Any?>()
        if (type == null) {
            collectActivities(action, "image/*", list)
            collectActivities(action, "video/*", list)
            type = "audio/*"
        }
        collectActivities(action, type, list)
        replyValue(result, list)
    }

    /**
     * Returns true only for the two picker request codes it handles, so any other code is left to
     * other handlers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 53004) {
            val map = HashMap<String, Any?>()
            // A cancelled pick or one with no data answers with an empty map instead of an error.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Reading file info for each picked URI runs in the background. URIs whose info
                // can't be read are left out of the map; an exception answers the pick with it.
                GlobalScope.launch(Dispatchers.Default) {
                    try {
                        val uris = AppUtils.extractSharedUris(data)
                        for (uri in uris) {
                            val r = AppUtils.getUriFileInfo(uri)
                            if (r.isSuccess()) {
                                map[uri] = r.data!!
                            }
                        }
                        (activity as MainActivity).invokeFlutterMethod("receiveIntent", map)
                        okMain(result, map)
                    } catch (t: Throwable) {
                        AppUtils.logException(t)
                        rsltMain(result, Result.fromThrowable(t))
                    }
                }
            } else {
                okMain(result, map)
            }
        } else if (requestCode == 53002) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.data
                // The tree URI is turned into a path by UriResolver. A cancelled pick answers
                // null.
                val path = UriResolver(context).resolve(uri)
                okMain(result, path)
            } else {
                okMain(result, null)
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Appends one [label, type, package name, PNG icon bytes] array per matching activity to list.
     * Activities whose icon cannot be drawn into a bitmap are skipped. The quality value 100 has
     * no effect for PNG, which is lossless.
     */
    fun collectActivities(action: String, type: String, list: ArrayList<Any?>) {
        val intent = Intent(action)
        intent.type = type
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        val pm = context.packageManager
        val resolveInfoList: List<ResolveInfo> = pm.queryIntentActivities(intent, 0)
        for (info in resolveInfoList) {
            val label = info.activityInfo.applicationInfo.loadLabel(pm)
            val pkg = info.activityInfo.packageName
            val ico = info.loadIcon(pm)
            val bitmap = AppUtils.drawableToBitmap(ico) ?: continue
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            list.add(arrayOf(label, type, pkg, stream.toByteArray()))
        }
    }

}
