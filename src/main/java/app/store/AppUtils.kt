/*
 * Collects shared helpers for the app's data layer: HTTP calls, conversion between
 * HashMap/ArrayList values and org.json, reading cursors into maps, row-id generation and
 * inspection of shared content URIs. An HTTP call flows from sendJsonRequest through request,
 * openConnection and buildUrl, and the response map comes back through responseToMap and
 * jsonObjectToMap. The only shared state is the cached instance and account ids, which the setters
 * overwrite and the getters fill from the database settings on first use. Every other method works
 * only on its arguments plus the application context.
 */
package app.store

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPInputStream

import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

import prcj.common.Appl

/**
 * As a Kotlin object there is a single instance, so instId and acctId are shared by every caller
 * in the process.
 */
object AppUtils {
    /**
     * Used both as the Log.e tag and as the logcat filter in getLogcat, so getLogcat returns only
     * lines logged under this tag.
     */
    private var TAG: String = "prcj"

    /**
     * Zero means not loaded yet; getInstId reads settings again while this is not positive.
     */
    private var instId: Int = 0
    /**
     * Zero means not loaded yet; getAcctId reads settings again while this is not positive.
     */
    private var acctId: Int = 0

    fun randomUuid(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Rounds milliseconds to the nearest second rather than truncating, e.g. 1500 ms gives 1.5 and
     * then 2.
     */
    fun getUnixTime(): Int {
        return (System.currentTimeMillis().toDouble() / 1000).roundToInt()
    }

    /**
     * A positive value here makes getInstId skip the settings lookup, and makeRowId then uses it.
     */
    fun setInstId(id: Int) {
        instId = id
    }

    @JvmStatic
    fun logError(msg: String?) {
        // A null message logs nothing.
        if (msg != null) {
            Log.e(TAG, msg)
        }
    }

    fun logException(ex: Throwable) {
        logError(stackTraceToString(ex))
    }

    fun logDebug(msg: String) {
        try {
            // The key is the day of month plus time to the millisecond, so Replace Into overwrites
            // an older row with the same key, including one from another month. Any failure, such
            // as an unavailable database, is swallowed.
            AppHelper.getDatabase(Appl.appContext)
                .execute("Replace Into debug_log (id, data) Values (?, ?)",
                    *arrayOf<Any>(SimpleDateFormat("dd HH:mm:ss.SSS").format(Date()), Codec.encodeText(msg)))
        }catch (e: Throwable) {
            // debug logging is best effort
        }
    }

    fun isMainThread(): Boolean {
        // A thread without a Looper gets null here, which never equals the main looper, so it
        // counts as not main.
        return Looper.myLooper() == Looper.getMainLooper()
    }

    /**
     * Headers, Content-Length and the method must all be set before getOutputStream, because that
     * call connects and HttpURLConnection rejects changes to the request afterwards. With a body,
     * connect() at the end is then a no-op; without one it opens the connection. A Content-Length
     * given by the caller is kept.
     */
    fun openConnection(method: String, urlString: String, query: HashMap<String, Any>?,
        headers: HashMap<String, Any>?, body: ByteArray?): HttpURLConnection {
        val url = URL(buildUrl(urlString, query))
        val connection = url.openConnection() as HttpURLConnection

        if(headers != null) {
            for(entry in headers.entries) {
                connection.setRequestProperty(entry.key, entry.value.toString())
            }
        }
        if(body != null && connection.getRequestProperty("Content-Length") == null) {
            connection.setRequestProperty("Content-Length", body.size.toString())
        }
        connection.setRequestMethod(method)
        connection.setDoInput(true)
        if(body != null) {
            connection.setDoOutput(true)
            val os = connection.getOutputStream()
            os.write(body)
            os.close()
        }
        connection.connect()
        return connection
    }

    /**
     * Returns a map with "statusCode", "headers" and, when the body is non-empty, "bytes".
     * Exceptions from a bad URL or the network are logged and returned as a failed Result rather
     * than thrown.
     */
    @SuppressLint("DefaultLocale")
    fun request(method: String, urlString: String, query: HashMap<String, Any>? = null,
        headers: HashMap<String, Any>? = null, body: ByteArray? = null): Result {
        try {
            val connection = openConnection(method, urlString, query, headers, body)
            // Blocks until the status line has been read.
            val responseCode = connection.getResponseCode()
            var bytes = ByteArray(0)
            // A 404 skips reading entirely, so the result has no "bytes". Other error codes make
            // getInputStream throw an IOException (FileNotFoundException on Android), which is logged
            // and leaves the body empty.
            if(responseCode != 404) {
                try {
                    val input = connection.getInputStream()
                    bytes = readAllBytes(input)
                }catch (e: IOException) {
                    logError("No inputStream for " + urlString)
                }
            }
            val response = HashMap<String, Any>()
            response["statusCode"] = responseCode
            // An empty body and a 404 both leave "bytes" out, so responseToMap yields an empty map
            // for either.
            if(bytes.isNotEmpty()) {
                response["bytes"] = bytes
            }
            // first value of each header, keyed by lower-cased name
            val responseHeaders = HashMap<String, Any>()
            // HttpURLConnection reports the status line under a null key, which the key check
            // skips.
            for((key, value) in connection.headerFields) {
                if(key != null && value != null && !value.isEmpty()) {
                    // Lower-casing lets callers look headers up without caring about case; a
                    // header sent more than once keeps only its first value.
                    responseHeaders[key.lowercase(Locale.getDefault())] = value[0]
                }
            }
            response["headers"] = responseHeaders
            return Result.successWithData(response)
        }catch (e: Throwable) {
            logException(e)
            return Result.fromThrowable(e)
        }
    }

    fun buildUrl(url: String, query: HashMap<String, Any>?): String {
        var new_url = url
        var b = new_url.indexOf('?') != -1
        if(query != null) {
            for(entry in query.entries) {
                val mkey = URLEncoder.encode(entry.key, "UTF-8")
                val mval = URLEncoder.encode(entry.value.toString(), "UTF-8")

                if(b) {
                    new_url = "$new_url&$mkey=$mval"
                }else {
                    b = true
                    new_url = "$new_url?$mkey=$mval"
                }
            }
        }
        return new_url
    }

    /**
     * Returns "connected" and, when connected, "type" ("wifi" or "mobile") and "roaming".
     * "roaming" is only ever set to true; a non-roaming network leaves the key out instead of
     * storing false.
     */
    fun getNetworkInfo(context: Context): HashMap<String, Any> {
        val r = HashMap<String, Any>()
        val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        if(ni == null) {
            r["connected"] = false
            return r
        }

        r["connected"] = ni.isConnected
        if(!ni.isConnected) return r

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without capabilities the map has no type and no roaming flag.
            val nc = cm.getNetworkCapabilities(cm.activeNetwork) ?: return r
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                r["type"] = "wifi"
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // Checked after wifi, so a network reporting both transports ends up as "mobile".
                r["type"] = "mobile"
            }
            // NOT_ROAMING present means not roaming, so the code returns before setting the flag.
            if(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) return r

        }else {
            val type = ni.getType()
            if(type == ConnectivityManager.TYPE_WIFI) {
                r["type"] = "wifi"
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                r["type"] = "mobile"
            }
            if(!ni.isRoaming) return r
        }
        r["roaming"] = true
        return r
    }

    /**
     * Null items and all types other than HashMap and ArrayList are passed to JSONArray.put
     * unchanged.
     */
    fun toJsonArray(al: ArrayList<Any?>): JSONArray {
        val arr = JSONArray()
        for(item in al) {
            // Nested maps and lists become JSON objects and arrays, as in mapToJsonObject.
            arr.put(if(item is HashMap<*, *>) mapToJsonObject(item as HashMap<String, Any>)
                else if(item is ArrayList<*>) toJsonArray(item as ArrayList<Any?>) else item)
        }
        return arr
    }

    /**
     * Encodes the same way as buildUrl but with no leading '?'. For example {q:"a&b"} gives
     * "q=a%26b", and an empty map gives "".
     */
    fun mapToUrlQuery(map: HashMap<String, Any>): String{
        var r = ""
        for(entry in map) {
            val key = entry.key
            val value = entry.value

            val encodedKey = URLEncoder.encode(key, "UTF-8")
            val encodedValue = URLEncoder.encode(value.toString(), "UTF-8")

            if(r == "") {
                r = "$encodedKey=$encodedValue"
            }else {
                r = "$r&$encodedKey=$encodedValue"
            }
        }
        return r
    }

    fun mapToJsonBytes(map: HashMap<String, Any>): ByteArray {
        return mapToJsonString(map).toByteArray(Charsets.UTF_8)
    }

    fun mapToJsonString(map: HashMap<String, Any>): String {
        val obj = mapToJsonObject(map)
        return obj.toString()
    }

    /**
     * Converts recursively, so a map of lists of maps becomes nested JSONObject and JSONArray. Any
     * other value type goes to JSONObject.put as it is.
     */
    fun mapToJsonObject(map: HashMap<String, Any>): JSONObject {
        val obj = JSONObject()
        for(entry in map.entries) {
            val key = entry.key
            var value = entry.value
            if(value is ArrayList<*>) {
                value = AppUtils.toJsonArray(value as ArrayList<Any?>)
            }else if(value is HashMap<*, *>) {
                value = AppUtils.mapToJsonObject(value as HashMap<String, Any>)
            }
            obj.put(key, value)
        }
        return obj
    }

    /**
     * Values that are JSON null stay as JSONObject.NULL, because this map cannot hold Kotlin null.
     * Nested objects go through this method too, so the timestamp keys are converted at any depth.
     */
    fun jsonObjectToMap(jobj: JSONObject): HashMap<String, Any> {
        val r = HashMap<String, Any>()
        for(k in jobj.keys()) {
            var v = jobj.get(k)

            if(v is JSONArray) {
                v = jsonArrayToList(v)
            }else if(v is JSONObject) {
                v = jsonObjectToMap(v)
            }

            if(k == "modifiedTime" || k == "client_modified" || k == "server_modified" || k == "lastModifiedDateTime") {
                // UTC timestamps, with or without milliseconds
                if(v is String) {
                    if(v.endsWith("Z")) {
                        var format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                        // The form without milliseconds, yyyy-MM-ddTHH:mm:ssZ, is exactly 20
                        // characters: 10 for the date, 1 for T, 8 for the time and 1 for Z. Any
                        // other length is parsed with the millisecond pattern.
                        if(v.length == 20) {
                            format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                        }
                        val sdf = SimpleDateFormat(format)
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        // A string that matches neither pattern throws ParseException out of this
                        // method; strings not ending in Z stay strings.
                        v = sdf.parse(v)
                    }
                }
            }

            r[k] = v
        }
        return r
    }

    /**
     * Elements go through the same conversions as jsonObjectToMap, including timestamp parsing
     * inside nested objects.
     */
    fun jsonArrayToList(jobj: JSONArray): ArrayList<Any> {
        val r = ArrayList<Any>()
        for(i in 0 until jobj.length()) {
            var v = jobj[i]

            if(v is JSONArray) {
                v = jsonArrayToList(v)
            }else if(v is JSONObject) {
                v = jsonObjectToMap(v)
            }

            r.add(v)
        }
        return r
    }

    /**
     * Integer columns come back as Int and float columns as Float. Null columns are left out of
     * the row, and blob columns are logged and left out. A null cursor gives a successful empty
     * list; otherwise the cursor is closed once it has been read.
     */
    fun readCursor(cursor: Cursor?): Result {
        val list = ArrayList<HashMap<String, Any>>()
        if(cursor != null) {
            val columnNames = cursor.columnNames
            while(cursor.moveToNext()) {
                val row = HashMap<String, Any>()
                for(i in columnNames.indices) {
                    val name = columnNames[i]
                    when(cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> row[name] = cursor.getInt(i)
                        Cursor.FIELD_TYPE_FLOAT -> row[name] = cursor.getFloat(i)
                        Cursor.FIELD_TYPE_STRING -> row[name] = cursor.getString(i)
                        Cursor.FIELD_TYPE_BLOB -> logError(name + " is blob")
                    }
                }
                list.add(row)
            }
            cursor.close()
        }
        return Result.successWithData(list)
    }

    fun scanMediaFile(context: Context, path: String) {
        try {
            val paths = arrayOf(File(path).absolutePath)
            // Passes no MIME types and no callback; scanFile queues the scan and returns, and any
            // exception is logged instead of thrown.
            MediaScannerConnection.scanFile(context, paths, null, null)
        } catch (ex: Throwable) {
            logError("MediaScan " + ex.message)
        }
    }

    fun getBoolean(map: HashMap<String, Any>, key: String): Boolean {
        // A missing key gives false; a value that is not a Boolean throws ClassCastException.
        val value = map[key] as Boolean? ?: return false
        return value
    }

    /**
     * Returns 0 for a missing key and -1, with a log, for any type other than Int or Long, such as
     * a Double. A Long is narrowed with toInt, which keeps the low 32 bits.
     */
    fun getInt(map: HashMap<String, Any>, key: String): Int {
        val value = map[key] ?: return 0

        if(value is Long) {
            return value.toInt()
        }else if(value is Int) {
            return value
        }else {
            logError("Util.getInt Invalid type " + value.javaClass)
            return -1
        }
    }

    fun getString(map: HashMap<String, Any>, key: String): String? {
        // Missing gives null; a non-String value throws ClassCastException.
        return map[key] as String?
    }

    fun getNonNullString(map: HashMap<String, Any>, key: String): String {
        // Throws when the key is missing, as well as for a non-String value.
        return map[key] as String
    }

    fun getMap(map: HashMap<String, Any>, key: String): HashMap<String, Any>? {
        return map[key] as HashMap<String, Any>?
    }

    fun setAcctId(id: Int) {
        acctId = id
    }

    /**
     * Takes the first entry of the "acct_ids" setting, which must be a Number. When the list is
     * missing or empty it returns 0 without caching, so the next call reads settings again.
     */
    fun getAcctId(db: Database): Int {
        if(acctId > 0) return acctId

        val acctIds = db.settings().getValue("acct_ids") as ArrayList<*>? ?: return 0
        if(acctIds.size == 0) return 0

        val id = acctIds[0]
        acctId = (id as Number).toInt()
        return acctId
    }

    fun getAcctIds(db: Database): ArrayList<Any>? {
        val rset = db.settings().getValue("acct_ids") ?: return null
        return rset as ArrayList<Any>?
    }

    /**
     * The "instance" map must exist in settings, or the !! throws. inst_id goes through getInt, so
     * a missing id gives 0 and is read again on the next call.
     */
    fun getInstId(db: Database): Int {
        if(instId > 0) return instId

        val inst = db.settings().getMap("instance")!!
        instId = getInt(inst, "inst_id")
        return instId
    }

    // length of the instance id, the instance id, then the counter for the prefix
    fun makeRowId(db: Database, prefix: String): Int {
        val t = db.nextId(prefix)

        val ts = t.toString()
        val inst_id = getInstId(db)
        val inst_ids = inst_id.toString()
        val id = inst_ids.length.toString() + inst_ids + ts;
        return id.toInt()
    }

    /**
     * A String is treated as an email and matched on its emailToKey form, with single quotes
     * doubled inside the SQL literal; any other value is matched on id. The result is the fourth
     * column of the row, or null when no row matches.
     */
    fun getUsrKey(db: Database, usr: Any): String? {
        val filter: String
        if(usr is String) {
            val usr_key = emailToKey(usr)
            filter = "usr_key = '" + usr_key.replace("'", "''") + "'"
        }else {
            filter = "id = " + usr.toString()
        }

        logError(filter)

        val arr = db.selectRow("gusr", filter) ?: return null

        return (arr as ArrayList<*>)[3] as String?
    }

    fun responseToMap(response: HashMap<String, Any>): HashMap<String, Any> {
        // No body gives an empty map; a body that is not a JSON object throws JSONException.
        val bytes = response["bytes"] ?: return HashMap()
        val str = String(bytes as ByteArray, Charsets.UTF_8)
        return jsonObjectToMap(JSONObject(str))
    }

    fun saveStreamToFile(istream: InputStream, path: String) {
        // Both streams are closed, also when the copy fails.
        FileOutputStream(File(path)).use { stream ->
            istream.use {
                it.copyTo(stream)
            }
        }
    }

    /**
     * A failed transport Result is returned unchanged. The body is parsed before the status is
     * checked, so an error status with a non-JSON body throws from here. Only 200 and 201 count as
     * success, so a 204 or a 404 gives an error Result.
     */
    fun sendJsonRequest(method: String, url: String, query: HashMap<String, Any>?, headers: HashMap<String, Any>?, body: ByteArray?): Result {
        val res = request(method, url, query, headers, body)
        if(!res.isSuccess()) {
            return res
        }

        val response = res.data as HashMap<String, Any>
        val data = responseToMap(response)
        val statusCode = getInt(response, "statusCode")
        if(statusCode != 200 && statusCode != 201) {
            return Result.error("Error response.statusCode: " + statusCode)
        }
        return Result.successWithData(data)
    }

    /**
     * Only the last path segment is searched for a dot, and case is kept. For example "a/b.tar.gz"
     * gives "gz", "dir.v1/file" gives "" and "name." gives "".
     */
    fun getFileExtension(str: String): String {
        var tmp = str
        var i = tmp.lastIndexOf('/')
        if(i != -1) tmp = tmp.substring(i+1)

        i = tmp.lastIndexOf('.')
        var ext = ""
        if(i != -1) ext = tmp.substring(i+1)
        return ext
    }

    @JvmStatic
    fun getExternalFilesDir(context: Context, folderName: String): String {
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws.
        val dir = context.getExternalFilesDir(folderName)!!
        dir.mkdirs()
        return dir.path
    }

    fun getLogcat(): Result {
        try {
            // -d dumps the buffer and exits; "*:S" silences every tag other than TAG, which is
            // shown from debug level up.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "$TAG:D", "*:S"))

            val list = ArrayList<String>()
            BufferedReader(InputStreamReader(process.inputStream)).forEachLine { ln ->
                val line = ln.trim().replace(Regex("\\s{2,}"), " ")
                // After runs of whitespace are collapsed, lines with fewer than seven
                // space-separated fields are dropped.
                if(line.split(" ").size < 7) {
                    return@forEachLine
                }
                list.add(line)
            }
            // keep the last 500 lines
            val count = list.size
            // subList is a view of the last 500 entries. With 1200 lines it covers indices 700 to
            // 1199, and with fewer than 500 it covers all of them.
            val items = list.subList(max(0, count - 500), count)
            return Result.successWithData(items)
        }catch (e: Throwable) {
            return Result.fromThrowable(e)
        }
    }

    fun stackTraceToString(ex: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        // printStackTrace also writes the "Caused by" chain, so causes appear in the string.
        ex.printStackTrace(pw)
        return sw.toString()
    }

    fun readAllBytes(istream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the given stream after the copy, so the caller hands over ownership of it.
        istream.use {
            it.copyTo(out)
        }
        return out.toByteArray()
    }

    fun gunzip(istream: InputStream): ByteArray {
        // Closing the GZIPInputStream also closes the underlying stream; input that is not gzip
        // throws an IOException.
        return readAllBytes(GZIPInputStream(istream))
    }

    fun decodeUri(uri: Uri): String {
        // Form-decodes the whole URI string, so '+' also becomes a space, e.g. "a%2Fb+c" gives
        // "a/b c".
        return URLDecoder.decode(uri.toString(), "UTF-8")
    }

    fun emailToKey(eml: String): String {
        val key = if(eml.endsWith("@gmail.com")) eml.split("@")[0]
            else eml.replace("@", "_").replace("-", "_")
        return key.replace(".", "_")
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Drawables without an intrinsic size report -1, and createBitmap throws for a width or
        // height that is not positive.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Only the text after the last dot is lower-cased. A name without a dot is looked up whole and
     * keeps its case. Unknown extensions, and any exception from the lookup, give null.
     */
    fun getMimeType(name: String): String? {
        var ext = name
        try {
            val i = ext.lastIndexOf('.')
            if(i != -1) {
                ext = name.substring(i + 1).lowercase(Locale.getDefault())
            }
            return MimeTypes.extensionMap()[ext]
        }catch (e: Throwable) {
            logError(e.message)
            return null
        }
    }

    /**
     * Gathers URIs from the data URI, each clip item, the single EXTRA_STREAM and the EXTRA_STREAM
     * list, in that order. Exact string duplicates are dropped, keeping the first position. A null
     * intent gives an empty list.
     */
    fun extractSharedUris(intent: Intent?): ArrayList<String> {
        val list = ArrayList<String>()

        if(intent == null) return list

        if(intent.getData() != null) {
            val uri = intent.getData()!!
            val item = uri.toString()
            if(list.indexOf(item) == -1) list.add(item)
        }

        if(intent.getClipData() != null) {
            val count = intent.getClipData()!!.getItemCount()
            for(i in 0 until count) {
                var uri = intent.getClipData()!!.getItemAt(i).uri
                var item: String
                if(uri != null) {
                    item = uri.toString()
                    if(list.indexOf(item) != -1) continue
                }else {
                    val textUri = intent.getClipData()!!.getItemAt(i).getText() ?: continue
                    val text = textUri.toString().replace("\r\n", "\n")
                    item = "text://" + text
                    if (list.indexOf(item) != -1) continue
                }
                list.add(item)
            }
        }

        // The extra is read as any Parcelable and kept only if it is a Uri.
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        if(uri != null && uri is Uri) {
            val item = uri.toString()
            if(list.indexOf(item) == -1) list.add(item)
        }

        val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        if(uris != null) {
            for(uri in uris) {
                val item = uri.toString()
                if(list.indexOf(item) == -1) list.add(item)
            }
        }

        return list
    }

    fun getExternalMediaDir(context: Context, dir: String): Result {
        // Returns the first media dir whose subfolder exists or can be created. mkdir creates only
        // the last level, so a nested name whose parent is missing fails for that dir.
        for (startDir in context.externalMediaDirs) {
            val targetDir = File(startDir, dir)

            if (!targetDir.exists()) targetDir.mkdir()
            if (targetDir.exists()) {
                return Result.successWithData(targetDir.absolutePath)
            }
        }
        return Result.error("GetExternalMediaDir error")
    }

    fun getMediaType(filename: String): Int {
        val i = filename.lastIndexOf('.')

        if(i == -1) return MediaType.Other.value

        val ext = filename.substring(i + 1).lowercase(Locale.getDefault())

        return when (ext) {
            "jpg" -> MediaType.Image
            "jpeg" -> MediaType.Image
            "png" -> MediaType.Image
            "heic" -> MediaType.Image
            "heif" -> MediaType.Image
            "webp" -> MediaType.Image
            "bmp" -> MediaType.Image
            "mp3" -> MediaType.Audio
            "aac" -> MediaType.Audio
            "wav" -> MediaType.Audio
            "ogg" -> MediaType.Audio
            "wma" -> MediaType.Audio
            "m4a" -> MediaType.Audio
            "opus" -> MediaType.Audio
            "flac" -> MediaType.Audio
            "mp4" -> MediaType.Video
            "mkv" -> MediaType.Video
            "mov" -> MediaType.Video
            "avi" -> MediaType.Video
            "webm" -> MediaType.Video
            "3gp" -> MediaType.Video
            "3gpp" -> MediaType.Video
            "m4v" -> MediaType.Video
            "pdf" -> MediaType.PDF
            else -> MediaType.Other
        }.value
    }

    /**
     * Returns a map with "name" and "ext", plus "typ", "size", "last_modified" in seconds and
     * "local_path" when they can be found. The name first comes from the decoded URI's last
     * segment, so a failed or empty query still yields one. The early returns carry only that
     * name, with no "ext". A readable local file, when one is found, supplies the final name, size
     * and time.
     */
    fun getUriFileInfo(uriString: String): Result {
        val context = Appl.appContext
        val cr = context.contentResolver!!
        val uri = Uri.parse(uriString)
        val source = decodeUri(uri)

        val info = HashMap<String, Any>()
        info["name"] = File(source).name

        val cursor: Cursor
        try {
            // A null cursor from the provider returns only the name.
            cursor = cr.query(uri, null, null, null, null) ?: return Result.successWithData(info)
            if(!cursor.moveToFirst()) {
                cursor.close()
                return Result.successWithData(info)
            }
        }catch (e: Throwable) {
            logError(e.message)
            return Result.successWithData(info)
        }

        // getColumnIndex gives -1 for a column the provider does not offer, and each -1 below
        // skips that field.
        var name_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        var size_index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
        var lmod_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
        // date_modified is in seconds; a document's last_modified is in milliseconds
        var lmod_unit = 1L
        if(lmod_index == -1) {
            lmod_index = cursor.getColumnIndex("last_modified")
            lmod_unit = 1000L
        }
        var mime_index = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
        var typ_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
        var data_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)

        var mime: String? = null
        var typ: Int? = null
        var localPath: String? = null

        var name: String
        if(name_index != -1) name = cursor.getString(name_index)
        else name = File(source).name

        // Without a MIME column, the type is guessed from the display name.
        if(mime_index != -1) mime = cursor.getString(mime_index)
        else mime = getMimeType(name)

        if(typ_index == -1) {
            if(mime != null) {
                // The fallback codes for image, audio and video apply only when the
                // provider has no media type column.
                if (mime.startsWith("image/")) typ = MediaType.Image.value
                if (mime.startsWith("audio/")) typ = MediaType.Audio.value
                if (mime.startsWith("video/")) typ = MediaType.Video.value
            }
        }else {
            // The provider's media type code is stored as it is.
            typ = cursor.getInt(typ_index)
        }

        info["name"] = name
        if(typ != null) info["typ"] = typ
        if(size_index != -1) info["size"] = cursor.getLong(size_index)
        // Stored in seconds
        if(lmod_index != -1) info["last_modified"] = (cursor.getLong(lmod_index) / lmod_unit).toInt()

        // The DATA column may hold a file path. It is probed by reading one byte, and any failure,
        // such as a missing file or denied permission, clears it.
        if(data_index != -1) localPath = cursor.getString(data_index)
        if(localPath != null) {
            try {
                FileInputStream(File(localPath)).use { it.read() }
            }catch (e: Throwable) {
                logError(e.message)
                localPath = null
            }
        }

        // map known provider prefixes to the primary storage path
        val storageSource = source.replace("/external_files/", "/storage/emulated/0/")
            .replace("content://com.android.externalstorage.documents/document/primary:", "/storage/emulated/0/")

        if(localPath == null) {
            val i = storageSource.indexOf("/storage/emulated/")
            if(i != -1) {
                localPath = storageSource.substring(i)
                try {
                    FileInputStream(File(localPath)).use { it.read() }
                }catch (e: Throwable) {
                    logError(e.message)
                    localPath = null
                }
            }
        }

        // The extension comes from the local path when one was found, otherwise from the display
        // name, and is lower-cased either way.
        var ext = ""
        if(localPath != null) {
            ext = getFileExtension(localPath).lowercase(Locale.getDefault())
            info["local_path"] = localPath
        }else {
            ext = getFileExtension(name).lowercase(Locale.getDefault())
        }

        info["ext"] = ext;

        if(localPath != null) {
            try {
                // When this last probe fails, local_path is dropped but ext keeps the value taken
                // from that path.
                FileInputStream(File(localPath)).use { it.read() }
            }catch (e: Throwable) {
                logError("localPath read " + e.message)
                info.remove("local_path")
            }
        }

        // On this path the cursor is closed here; every early return above either closed it or
        // never opened one.
        cursor.close()

        // File values replace the cursor's: the length in bytes, and the modified time divided
        // from milliseconds into seconds, e.g. 5000 gives 5.
        if(info["local_path"] != null) {
            val localPath = info["local_path"] as String
            val file = File(localPath)
            info["name"] = file.name
            info["size"] = file.length()
            info["last_modified"] = (file.lastModified() / 1000).toInt()
        }

        return Result.successWithData(info)
    }
}
