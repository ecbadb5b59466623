/*
 * Exposes photo-sharing operations to Flutter over a method channel: initialize registers seven
 * handlers, and each one reads its arguments from the MethodCall and answers through the
 * MethodChannel.Result. The import handlers run on the IO dispatcher. They copy each file or
 * content URI into the PhotoShare media directory under the item's key, compress large images and,
 * when a password is given, write an encrypted zip. They then save the item row, its folder record
 * and the path record used to detect reimports, and run one item sync at the end. Video items are
 * queued in the compress_queue store for later compression. DownloadUri and UriInfo answer on the
 * calling thread, while the three sync handlers run on IO.
 */
package app.store

import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import prcj.common.Appl
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat

class PhotoSharePlugin: BasePlugin("PhotoSharePlugin") {
    override fun initialize(){
        registerMethod(::SyncGusr)
        registerMethod(::SyncFldr)
        registerMethod(::SyncFldrItm)
        registerMethod(::AcceptUris)
        registerMethod(::AcceptPaths)
        registerMethod(::UriInfo)
        registerMethod(::DownloadUri)
    }

    /**
     * A missing folder_id or paths throws from the !! here, before any work is launched. Any
     * Throwable raised during the import, including a date parse failure, becomes a failed Result
     * passed to rsltMain.
     */
    fun AcceptPaths(call: MethodCall, result: MethodChannel.Result) {
        val fldrId = call.argument<Int>("folder_id")!!
        val subFldrId = call.argument<Int?>("sub_folder_id")
        val password = call.argument<String?>("password")
        val paths = call.argument<List<String>>("paths")!!
        GlobalScope.launch(Dispatchers.IO) {
            rsltMain(result, try { importPaths(paths, fldrId, subFldrId, password) }
                         catch(ex: Throwable){ Result.fromThrowable(ex) })
        }
    }

    /**
     * Same flow as AcceptPaths, except that intent_map maps each URI string to a map of metadata
     * for that URI, which importUris passes on to importUri.
     */
    fun AcceptUris(call: MethodCall, result: MethodChannel.Result) {
        val fldrId = call.argument<Int>("folder_id")!!
        val subFldrId = call.argument<Int?>("sub_folder_id")
        val password = call.argument<String?>("password")
        val uriMap = call.argument<HashMap<String, Any>>("intent_map")!!
        GlobalScope.launch(Dispatchers.IO) {
            rsltMain(result, try { importUris(uriMap, fldrId, subFldrId, password) }
                        catch(ex: Throwable){ Result.fromThrowable(ex) })
        }
    }

    /**
     * Runs on the calling thread and replies with the path of a local copy of the URI's content,
     * reusing an existing copy while its length still matches. Any exception, including a missing
     * uri argument, is answered with its message.
     */
    fun DownloadUri(call: MethodCall, result: MethodChannel.Result) {
        try {
            val uri = call.argument<String>("uri")!!
            val cacheFolder = AppUtils.getExternalFilesDir(Appl.appContext, "cache_content")
            val intentUri = Uri.parse(uri)
            var rslt = AppUtils.getUriFileInfo(uri)
            if (!rslt.isSuccess()) {
                // A failed info lookup is returned as is, and the cache is not touched.
                return replyRslt(result, rslt)
            }
            val info = rslt.data as HashMap<String, Any>
            val locPath = AppUtils.getString(info, "local_path") ?: uri
            // Cached copy is keyed by source path and modification time
            val cacheFilePath = "$cacheFolder/LC${locPath.replace("/", "_").replace(".", "_")}_${info["last_modified"]}.${info["ext"]}"
            // For local_path /sdcard/a.jpg, last_modified 1700000000 and ext jpg, the path ends in
            // LC_sdcard_a_jpg_1700000000.jpg. A changed modification time therefore yields a new
            // file name instead of overwriting the old copy.
            val cacheFile = File(cacheFilePath)
            val uriSize = AppUtils.getInt(info, "size")
            // The copy is refreshed when it is missing or its length differs from the reported
            // size; a missing size reads as 0.
            if (!cacheFile.exists() || cacheFile.length().toInt() != uriSize) {
                    // The bytes are read through the content resolver from the original URI, even
                    // when a local path is known; a null stream throws and is answered as an
                    // error.
                    val inputStream = Appl.appContext.contentResolver.openInputStream(intentUri)!!
                    AppUtils.saveStreamToFile(inputStream, cacheFilePath)
            }
            return replyValue(result, cacheFilePath)
        }catch(ex: Throwable){
                    return replyErrorMsg(result, "${ex.message}")
                }
    }

    /**
     * Runs the folder sync on the IO dispatcher and hands its Result to rsltMain.
     */
    fun SyncFldr(call: MethodCall, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) {
            rsltMain(result, PhotoShareSync.syncFolders(database))
        }
    }

    fun SyncFldrItm(call: MethodCall, result: MethodChannel.Result) {
        // A missing item_id is passed to syncItems as null.
        val id = call.argument<Int?>("item_id")
        GlobalScope.launch(Dispatchers.IO) {
            rsltMain(result, PhotoShareSync.syncItems(database, id))
        }
    }

    fun SyncGusr(call: MethodCall, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) {
            rsltMain(result, PhotoShareSync.syncUsers(database))
        }
    }

    /**
     * Answers synchronously with the same info lookup that DownloadUri uses to name its cache
     * file.
     */
    fun UriInfo(call: MethodCall, result: MethodChannel.Result) {
        val uri = call.argument<String>("uri")!!
        replyRslt(result, AppUtils.getUriFileInfo(uri))
    }

    /**
     * Imports one file into mediaDir and returns the item id. The time is kept in seconds.
     */
    fun importFile(localPath: String, fldrId: Int, subFldrId :Int?, password:String?, mediaDir: String): Result {
            var rslt: Result
            var row = PsItemRow()
            val file = File(localPath)
            if (!file.exists()) {
                return Result.error("File $localPath does not exist")
            }
            row.title = file.name
            // The extension is lowercased, so IMG.JPG stores jpg.
            row.ext = AppUtils.getFileExtension(file.name).toLowerCase()
            // A null MIME type leaves mediaType unset, and any MIME type other than image, audio
            // or video sets it to null.
            val mimeType = AppUtils.getMimeType(file.name)
            if (mimeType != null) {
                row.mediaType = when {
                    mimeType.startsWith("image/") -> MediaType.Image.value
                    mimeType.startsWith("audio/") -> MediaType.Audio.value
                    mimeType.startsWith("video/") -> MediaType.Video.value
                    else -> null
                }
            }
            // A file already imported from the same path reuses its stored item, so reimporting
            // updates it rather than adding a duplicate. The title, ext and type set above are
            // then replaced by the stored row's values.
            val psdRows = PsdItemRow.query(
                database,
                "Where path = ?",
                arrayOf(localPath)
            )
            if (psdRows.size > 0) {
                row = PsItemRow.findById(database, psdRows[0].id)!!
            } else {
                row.id = AppUtils.makeRowId(database, "ps_itm")
                row.acctId = AppUtils.getAcctId(database)
            }
            // ts is reset to 0 on every import, whether the row is new or reused, and the folder
            // record below gets the same reset.
            row.ts = 0
            row.fileSize = file.length().toInt()
            // lastModified is in milliseconds, so 1700000000123 becomes time 1700000000.
            row.time = (file.lastModified() / 1000).toInt()
            // cachePath depends on row.key, so it is built only after the row is chosen or given a
            // new id. Copying with overwrite true replaces the copy left by an earlier import.
            val cachePath = "$mediaDir/${row.key}"
            File(localPath).copyTo(File(cachePath), true)
            // Large images are compressed in place
            if (row.mediaType == MediaType.Image.value && row.fileSize!! > 500000) {
                // The compressor reads and writes the same path with minimum dimensions of 720 and
                // quality 80. A failure returns at once, after the copy is made but before any row
                // is saved.
                rslt=ContentPlugin.compressImageFile(
                    hashMapOf(
                        "fileName" to cachePath,
                        "outFile" to cachePath,
                        "minHeight" to 720,
                        "minWidth" to 720,
                        "quality" to 80
                    )
                )

                if(!rslt.isSuccess()){return rslt}
                // The size is re-read after compression, so a 2000000 byte photo that shrinks to
                // 400000 bytes is saved as 400000.
                row.fileSize = File(cachePath).length().toInt()
                val dt = AppUtils.getString(rslt.data as HashMap<String,Any>, "DateTime")
                // The pattern matches the colon-separated date form of the DateTime tag. When the
                // tag is present, the capture time replaces the file time.
                val sdf =SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                // The formatter uses the device's default time zone, and a DateTime that does not
                // match the pattern throws a ParseException out of importFile.
                if(dt!=null){
                    row.time = (sdf.parse(dt).time/1000).toInt()
                }
            }
            // With a password, an encrypted zip is written to mediaDir under the item id rather
            // than row.key.
            if (password != null) {
                ZipCache.encryptFile(
                    cachePath,
                    outPath = "$mediaDir/${row.id}.zip",
                    password
                )
            }
            // The item row is saved before the folder and path records that refer to its id.
            row.save(database)
            // Folder records are looked up by the folder and item pair. An existing record has its
            // subFldrId and ts overwritten, so reimporting into the same folder can move the item
            // to another subfolder.
            var itmRcd = ItemRecord.findOne(database, fldrId, row.id)
            if(itmRcd == null) {
                itmRcd = ItemRecord()
                itmRcd.fldrId = fldrId
                itmRcd.itmId = row.id
            }
            itmRcd.ts = 0
            itmRcd.subFldrId = subFldrId
            itmRcd.save(database)

            // The path record shares the item's id and stores the source path that the lookup
            // above matches on, with openTs set to the current Unix time.
            var psdRow = PsdItemRow.findById(database, row.id)
            if (psdRow == null) {
                psdRow = PsdItemRow()
                psdRow.id = row.id
            }
            psdRow.path = localPath
            psdRow.openTs = AppUtils.getUnixTime()
            psdRow.save(database)
            // Videos are compressed later through the queue
            if(row.mediaType==MediaType.Video.value){
                enqueueCompress(cachePath, fldrId, row.id)
            }
        // psdRow.id equals row.id, so the caller receives the item id.
        return Result.successWithData(psdRow.id)
    }
    /**
     * Imports the paths in list order and returns their item ids in that same order. The first
     * failure is returned at once; items imported before it stay saved, and the final sync runs
     * only when every path succeeds.
     */
    fun importPaths(paths: List<String>, fldrId: Int, subFldrId :Int?, password: String?): Result {
        val itemIds = ArrayList<Int>()
        var rslt:Result

        rslt = AppUtils.getExternalMediaDir(context, "PhotoShare")
        if(!rslt.isSuccess()){
            return rslt
        }
        val mediaDir=rslt.data as String
        val total = paths.count()
        for(localPath in paths) {
            // The count starts at 1, so the third of five paths shows Processing 3 of 5.
            AppHelper.showToast(context, "Processing ${itemIds.count()+1} of $total", 0)
             rslt = importFile(localPath, fldrId, subFldrId, password, mediaDir)
            if(!rslt.isSuccess()) { return rslt}
            itemIds.add(rslt.data as Int)
        }
        // One item sync runs after the whole batch, not once per file.
        val syncRslt = PhotoShareSync.syncItems(database)
        AppHelper.cancelToast(context)
        if(!syncRslt.isSuccess()) { return syncRslt}
        return Result.successWithData(itemIds)
    }

    /**
     * The map supplies metadata already determined for this URI. typ, size and last_modified fill
     * the media type, file size and time, as in importFile.
     */
    fun importUri(uriStr: String, map: HashMap<String, Any>, fldrId: Int, subFldrId :Int?, password:String?, mediaDir: String):Result{

            // locPath starts as the decoded URI and is replaced by local_path when the map
            // provides one. It is the key used to find an earlier import of the same content.
            val intentUri = Uri.parse(uriStr)
            var locPath = AppUtils.decodeUri(intentUri)
            var row = PsItemRow()
            if (map.containsKey("plain_text")) {
                row.plainText = AppUtils.getNonNullString(map, "plain_text")
            }
            if (map.containsKey("name")) {
                row.title = AppUtils.getNonNullString(map, "name")
            }
            if (map.containsKey("ext")) {
                row.ext = AppUtils.getNonNullString(map, "ext")
            }
            if (map.containsKey("typ")) {
                row.mediaType = AppUtils.getInt(map, "typ")
            }
            if (map.containsKey("size")) {
                row.fileSize = AppUtils.getInt(map, "size")
            }
            if (map.containsKey("last_modified")) {
                row.time = AppUtils.getInt(map, "last_modified")
            }
            val localPath= AppUtils.getString(map, "local_path")
            if(localPath!=null){locPath=localPath}
            val psdRows = PsdItemRow.query(
                database,
                "Where path = ?",
                arrayOf(locPath)
            )
            // A reused row keeps its stored values, including ts. Only new rows get ts 0 here,
            // whereas importFile resets ts in both cases.
            if (psdRows.size > 0) {
                row = PsItemRow.findById(database, psdRows[0].id)!!
            } else {
                row.id = AppUtils.makeRowId(database, "ps_itm")
                row.acctId = AppUtils.getAcctId(database)
                row.ts = 0
            }
            var cachePath:String? = null
            // When mediaType is 4, nothing is copied, compressed or encrypted and cachePath stays
            // null; only the rows below are saved.
            if(row.mediaType!=4) {
                // The extension is recomputed from the title, replacing any ext the map supplied.
                row.ext = AppUtils.getFileExtension(row.title).toLowerCase()
                cachePath ="$mediaDir/${row.key}"
                // When local_path is given, the file is read directly from disk. Otherwise the
                // content resolver opens the URI, and a null stream throws.
                val inputStream = localPath ?.let { FileInputStream(File(localPath)) } ?: contentResolver.openInputStream(intentUri)!!
                AppUtils.saveStreamToFile(inputStream,cachePath)
                // Large images are compressed in place
                if (row.mediaType == MediaType.Image.value && row.fileSize != null && row.fileSize!! > 500000) {
                    // Reached only for an image whose map-supplied size is over 500000 bytes, so
                    // an image with no size entry is never compressed. The compression, size
                    // re-read and DateTime handling match importFile.
                    val rslt = ContentPlugin.compressImageFile(
                        hashMapOf(
                            "fileName" to cachePath,
                            "outFile" to cachePath,
                            "minHeight" to 720,
                            "minWidth" to 720,
                            "quality" to 80
                        )
                    )
                    if (!rslt.isSuccess()) {
                        return rslt
                    }
                    row.fileSize = File(cachePath).length().toInt()
                    val dt = AppUtils.getString(rslt.data as HashMap<String, Any>, "DateTime")
                    val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                    if (dt != null) {
                        row.time = (sdf.parse(dt).time / 1000).toInt()
                    }
                }
                if (password != null) {
                    ZipCache.encryptFile(
                        cachePath,
                        outPath = "$mediaDir/${row.id}.zip",
                        password
                    )
                }
            }
        row.save(database)
        // An existing folder record is left unchanged, so a reimport keeps its old subfolder and
        // ts, unlike importFile.
        val itmRcd = ItemRecord.findOne(database, fldrId, row.id)
                        if(itmRcd == null){
                            val itmRcd = ItemRecord()
                            itmRcd.fldrId = fldrId
                            itmRcd.itmId = row.id
                            itmRcd.subFldrId  = subFldrId
                            itmRcd.ts = 0
                            itmRcd.save(database)
                    }
            var psdRow = PsdItemRow.findById(database, row.id)
            if (psdRow == null) {
                psdRow = PsdItemRow()
                psdRow.id = row.id
            }
            // Storing locPath means a later import with the same local_path or decoded URI reuses
            // this item.
            psdRow.path = locPath
            psdRow.openTs = AppUtils.getUnixTime()
            psdRow.save(database)

            // Videos are compressed later through the queue
            if(row.mediaType==MediaType.Video.value){
                // cachePath is set whenever mediaType is not 4.
                enqueueCompress(cachePath!!, fldrId, row.id)
            }
        return Result.successWithData(psdRow.id)
    }

    /**
     * Processes the URI entries in the HashMap's iteration order, which need not match the order
     * sent from Flutter. It returns the item ids in processing order and stops at the first
     * failure, as importPaths does.
     */
    fun importUris(uriMap: HashMap<String, Any>, fldrId: Int, subFldrId :Int?, password:String?): Result {

        val itemIds = ArrayList<Int>()
        var rslt:Result
        rslt = AppUtils.getExternalMediaDir(context, "PhotoShare")
        if(!rslt.isSuccess()){return rslt}
        val mediaDir = rslt.data as String
        val total = uriMap.count()
        for(entry in uriMap.entries) {
            val uri = entry.key
            AppHelper.showToast(context, "Processing ${itemIds.count()+1} of $total", 0)
            rslt = importUri(uri, entry.value as HashMap<String, Any>, fldrId, subFldrId, password, mediaDir)
            if(!rslt.isSuccess()) { return rslt}
            itemIds.add(rslt.data as Int)
        }
        val syncRslt = PhotoShareSync.syncItems(database)
        AppHelper.cancelToast(context)
        if(!syncRslt.isSuccess()) { return syncRslt}
        return Result.successWithData(itemIds)
    }

    /**
     * Adds a compress_queue entry keyed by the video's cache path, carrying the folder id and item
     * id.
     */
    fun enqueueCompress(path:String, fldrId: Int, id:Int){
        database.put("compress_queue", path, mapOf("fldrId" to fldrId, "itmId" to id))
    }

}
