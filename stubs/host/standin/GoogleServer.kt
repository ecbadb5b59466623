// Stand-in for Google's servers, for test runs on loopback only (mounted by standin.Standins):
// - oauth2.googleapis.com: the OAuth 2.0 token endpoint /token (authorization_code grant for the server
//   auth codes that the Google Sign-In stand-in issued, refresh_token grant) and /revoke.
// - www.googleapis.com: Drive REST v3 (about, files.get / list / create, alt=media downloads with Range)
//   and multipart uploads at /upload/drive/v3/files (new files; with an id and PATCH, replaced content).
// - people.googleapis.com: People API v1 connections and people.get.
// - photoslibrary.googleapis.com: Photos Library API v1 albums, sharedAlbums and albums.get.
// Every API call needs a live bearer access token (401 otherwise). It keeps what it is sent (Drive files,
// tokens) and what a test gives it (contacts, albums, Drive files), and answers from that. Lists answer
// pages of at most pageSize entries (fewer than asked for is allowed, as Google's APIs do).
package standin

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GoogleServer(private val pageSize: Int = 2) : HttpHandler {
    /**
     * Hosts served. handle reads the host from the first segment of the raw path, so each of these
     * arrives as that segment.
     */
    val hosts = listOf("oauth2.googleapis.com", "www.googleapis.com", "people.googleapis.com", "photoslibrary.googleapis.com")

    /**
     * Binds a refresh token to the account and to the client that redeemed the code; a refresh
     * from another client_id is refused.
     */
    private class Grant(val email: String, val clientId: String)
    /**
     * expiresAt is in epoch milliseconds. bearer rejects the token once this is no longer later
     * than now, and expireAccessTokens sets it to 0.
     */
    private class Access(val email: String, val refreshToken: String, var expiresAt: Long)
    /**
     * meta is the JSON answered for the file and is changed in place by update. content is null
     * for folders, and media refuses those with 403.
     */
    private class DriveFile(val meta: JSONObject, var content: ByteArray?)
    /**
     * An empty body is sent with length -1, i.e. the response has no body.
     */
    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    /**
     * Guards every map and seq. handle does all routing inside it, and the test members take it
     * too.
     */
    private val lock = Any()
    private val refreshTokens = HashMap<String, Grant>()
    private val accessTokens = HashMap<String, Access>()
    private val files = LinkedHashMap<String, DriveFile>()
    private val contacts = ArrayList<JSONObject>()
    private val albums = ArrayList<Pair<JSONObject, Boolean>>()      // album, shared
    /**
     * Counter for contact resource names, so the first contact is people/c1.
     */
    private var seq = 1

    // ---- members for tests ----

    /** A contact with this email address; person holds further People API fields (e.g. "names"). Returns its resourceName. */
    fun addContact(email: String, person: Map<String, Any?> = emptyMap()): String = synchronized(lock) {
        val json = JSONObject(person)
        val resourceName = "people/c${seq++}"
        json.put("resourceName", resourceName).put("etag", newId())
        // An emailAddresses field given in person wins, and email is then not stored at all.
        if (!json.has("emailAddresses")) json.put("emailAddresses", JSONArray().put(JSONObject().put("value", email)))
        contacts.add(json)
        resourceName
    }

    /** An album with the fields given (e.g. "title"); shared ones are listed by sharedAlbums. Returns its id. */
    fun addAlbum(album: Map<String, Any?>, shared: Boolean = false): String = synchronized(lock) {
        val json = JSONObject(album)
        // An id given in album is kept; otherwise a random hex id is set.
        if (!json.has("id")) json.put("id", newId())
        albums.add(Pair(json, shared))
        json.getString("id")
    }

    /** A Drive file in folder parent ("root" or a folder id); returns its id. */
    fun addDriveFile(name: String, bytes: ByteArray, parent: String = "root"): String = synchronized(lock) {
        // The metadata has no mimeType, so newFile uses the type guessed from the name, falling
        // back to application/octet-stream.
        newFile(JSONObject().put("name", name).put("parents", JSONArray().put(parent)), bytes, mimeOf(name)).getString("id")
    }

    /** The bytes kept for a Drive file, or null. */
    fun content(fileId: String): ByteArray? = synchronized(lock) { files[fileId]?.content?.copyOf() }

    /** Every access token issued so far answers 401 from now on; refresh tokens stay good. */
    fun expireAccessTokens() = synchronized(lock) {
        // With 0, bearer's expiresAt > now test fails. The Access entries and their link to a
        // refresh token stay in place.
        for (a in accessTokens.values) a.expiresAt = 0
    }

    // ---- HTTP ----

    override fun handle(ex: HttpExchange) {
        // Any exception from parsing or routing becomes a 500 carrying the exception text, so the
        // exchange is still answered.
        val reply = try {
            val body = ex.requestBody.use { it.readBytes() }
            val raw = ex.requestURI.rawPath
            val host = raw.removePrefix("/").substringBefore('/')
            val segs = raw.removePrefix("/$host").split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = parseForm(ex.requestURI.rawQuery)
            // The override header replaces the request method, e.g. a POST carrying PATCH is
            // handled as PATCH.
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
            synchronized(lock) {
                if (host == "oauth2.googleapis.com") {
                    // Body fields are added after query fields, so a body field wins when both
                    // give the same name.
                    oauth(segs, query + parseForm(String(body, Charsets.UTF_8)))
                } else {
                    // Every other host needs a live bearer token first. The email it maps to is
                    // what Drive's about answers.
                    val email = bearer(ex.requestHeaders.getFirst("Authorization"))
                    when {
                        email == null -> json(401, apiError(401, "UNAUTHENTICATED", "Request had invalid authentication credentials."))
                        host == "www.googleapis.com" -> drive(method, segs, query, ex.requestHeaders.getFirst("Range"),
                            ex.requestHeaders.getFirst("Content-Type"), body, email)
                        host == "people.googleapis.com" -> people(method, segs, query)
                        else -> photos(method, segs, query)
                    }
                }
            }
        } catch (e: Throwable) {
            json(500, apiError(500, "INTERNAL", e.toString()))
        }
        for ((k, v) in reply.headers) ex.responseHeaders.set(k, v)
        // Length -1 tells the HTTP server there is no body; a positive length is written in full
        // below.
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1L else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun oauth(segs: List<String>, form: Map<String, String>): Reply {
        // A refresh token is revoked together with every access token issued from it. Any other
        // token is tried as an access token alone, and an unknown one gives 400.
        if (segs == listOf("revoke")) {
            val token = form["token"] ?: ""
            val grant = refreshTokens.remove(token)
            if (grant != null) accessTokens.values.removeAll { it.refreshToken == token }
            else if (accessTokens.remove(token) == null) return json(400, oauthError("invalid_token", "Token is not valid"))
            return Reply(200)
        }
        if (segs != listOf("token")) return json(404, oauthError("invalid_request", "no endpoint /${segs.joinToString("/")}"))
        val clientId = form["client_id"]
        // client_id is required for both grants but is only compared on refresh.
        if (clientId.isNullOrEmpty()) return json(401, oauthError("invalid_client", "client_id is missing"))
        val refreshToken: String
        val grant: Grant
        when (form["grant_type"]) {
            "authorization_code" -> {
                // An auth code is single use: removing it from GoogleSignIn.issuedCodes makes a
                // second redemption give invalid_grant.
                val email = GoogleSignIn.issuedCodes.remove(form["code"] ?: "")
                    ?: return json(400, oauthError("invalid_grant", "Malformed auth code or already redeemed"))
                refreshToken = "1//" + newId()
                grant = Grant(email, clientId)
                refreshTokens[refreshToken] = grant
            }
            "refresh_token" -> {
                refreshToken = form["refresh_token"] ?: ""
                grant = refreshTokens[refreshToken] ?: return json(400, oauthError("invalid_grant", "Token has been expired or revoked."))
                if (grant.clientId != clientId) return json(401, oauthError("unauthorized_client", "Unauthorized"))
            }
            else -> return json(400, oauthError("unsupported_grant_type", "Invalid grant_type: ${form["grant_type"]}"))
        }
        val accessToken = "ya29." + newId()
        // The token lives 3599 seconds, matching expires_in. Access keeps its refresh token so
        // that revoke can drop it.
        accessTokens[accessToken] = Access(grant.email, refreshToken, System.currentTimeMillis() + 3599_000)
        val answer = JSONObject().put("access_token", accessToken).put("expires_in", 3599).put("token_type", "Bearer")
        // Only the code exchange hands out the refresh token; a refresh answer carries just the
        // new access token.
        if (form["grant_type"] == "authorization_code") answer.put("refresh_token", refreshToken)
        return json(200, answer)
    }

    private fun bearer(auth: String?): String? {
        // A missing header or an unknown token gives null, which handle turns into 401. Only the
        // "Bearer " prefix and surrounding spaces are stripped.
        val access = accessTokens[auth?.removePrefix("Bearer ")?.trim() ?: return null] ?: return null
        return if (access.expiresAt > System.currentTimeMillis()) access.email else null
    }

    // ---- Drive ----

    private fun drive(method: String, segs: List<String>, query: Map<String, String>, range: String?, contentType: String?,
                      body: ByteArray, email: String): Reply {
        // Uploads use the same path after an upload segment: /upload/drive/v3/files/abc gives
        // upload true and p = [drive, v3, files, abc].
        val upload = segs.firstOrNull() == "upload"
        val p = if (upload) segs.drop(1) else segs
        if (p.size < 3 || p[0] != "drive" || p[1] != "v3") return notFound()
        val id = p.getOrNull(3)
        return when {
            // Usage sums the content of all kept files for every account; folders add nothing.
            p[2] == "about" && method == "GET" -> json(200, JSONObject()
                .put("kind", "drive#about")
                .put("user", JSONObject().put("kind", "drive#user").put("emailAddress", email).put("me", true))
                .put("storageQuota", JSONObject().put("usage", usage().toString()).put("usageInDrive", usage().toString())))
            // Only files, optionally followed by one id, is known here; e.g. files/abc/permissions
            // gives 404.
            p[2] != "files" || p.size > 4 -> notFound()
            upload -> {
                if (query["uploadType"] != "multipart") return json(400, apiError(400, "INVALID_ARGUMENT", "uploadType multipart expected"))
                val (meta, media) = multipart(contentType, body) ?: return json(400, apiError(400, "INVALID_ARGUMENT", "Bad multipart body"))
                when {
                    // media is the pair (type, bytes) from multipart. A mimeType in the metadata
                    // part still wins in newFile.
                    id == null && method == "POST" -> json(200, newFile(meta, media.second, media.first))
                    id != null && method == "PATCH" -> {
                        val file = files[id] ?: return notFound()
                        file.content = media.second
                        // The content is replaced before update runs, so the size it stamps is the
                        // new length.
                        update(file, meta)
                        json(200, file.meta)
                    }
                    else -> notFound()
                }
            }
            id == null && method == "GET" -> list(query)
            id == null && method == "POST" -> {
                val meta = JSONObject(String(body, Charsets.UTF_8))
                val folder = meta.optString("mimeType") == FOLDER_MIME
                // A folder gets null content, so it has no size and its download is refused; any
                // other file starts empty. With no mimeType the type is application/octet-stream.
                json(200, newFile(meta, if (folder) null else ByteArray(0), meta.optString("mimeType", "application/octet-stream")))
            }
            id != null && method == "GET" -> {
                val file = files[id] ?: return notFound()
                if (query["alt"] == "media") media(file, range) else json(200, file.meta)
            }
            else -> notFound()
        }
    }

    private fun list(query: Map<String, String>): Reply {
        // Only a q term of the form 'id' in parents filters. Any other q lists every file, folders
        // included.
        val parent = Regex("'([^']*)' in parents").find(query["q"] ?: "")?.groupValues?.get(1)
        val all = files.values.filter { parent == null || it.meta.getJSONArray("parents").values().contains(parent) }
        // Drive's default page size is 100, but page caps it at this server's pageSize.
        return page(all.map { it.meta }, query, 100, "files", JSONObject().put("kind", "drive#fileList"))
    }

    private fun media(file: DriveFile, range: String?): Reply {
        val content = file.content ?: return json(403, apiError(403, "PERMISSION_DENIED", "Only files with binary content can be downloaded."))
        val type = mapOf("Content-Type" to file.meta.getString("mimeType"))
        // With no Range header, or one not matching bytes=start-[end], the whole content is sent
        // with 200.
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) } ?: return Reply(200, content, type)
        val start = m.groupValues[1].toLong()
        // A start at or past the end gives 416 with the total size, e.g. bytes=10- on 10 bytes.
        if (start >= content.size) return Reply(416, ByteArray(0), mapOf("Content-Range" to "bytes */${content.size}"))
        // An open end, or one past the content, is clamped to the last byte: bytes=2- on 10 bytes
        // gives bytes 2-9, 8 bytes, and Content-Range bytes 2-9/10.
        val end = minOf(m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, content.size - 1L)
        return Reply(206, content.copyOfRange(start.toInt(), end.toInt() + 1),
            type + ("Content-Range" to "bytes $start-$end/${content.size}"))
    }

    /** The metadata part (JSON) and the media part (its type, its bytes) of a multipart/related body. */
    private fun multipart(contentType: String?, body: ByteArray): Pair<JSONObject, Pair<String, ByteArray>>? {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"', ' ')?.takeIf { it.isNotEmpty() } ?: return null
        // ISO-8859-1 maps each byte to one char and back, so binary media passes through the
        // string split unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        // Dropping the first and last pieces removes the preamble before the first boundary and
        // the closing "--" after the last one.
        val parts = text.split("--$boundary").drop(1).dropLast(1).map { part ->
            val p = part.removePrefix("\r\n")
            val headers = p.substringBefore("\r\n\r\n")
            val type = Regex("(?im)^content-type:\\s*(.+)$").find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            // The part's body runs from after the blank line to the CRLF before the next boundary.
            Pair(type, p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        // Only a metadata part followed by a media part is accepted; any other count makes drive
        // answer 400.
        if (parts.size != 2) return null
        return Pair(JSONObject(String(parts[0].second, Charsets.UTF_8)), parts[1])
    }

    private fun newFile(meta: JSONObject, content: ByteArray?, mimeType: String): JSONObject {
        val id = newId()
        val now = dateText(Date())
        val json = JSONObject()
            .put("kind", "drive#file")
            .put("id", id)
            .put("name", meta.optString("name", "Untitled"))
            .put("mimeType", meta.optString("mimeType", mimeType))
            .put("parents", meta.optJSONArray("parents") ?: JSONArray().put("root"))
            .put("createdTime", now)
            .put("modifiedTime", now)
        val file = DriveFile(json, content)
        // size is set only for files with content, and it is written as a string.
        if (content != null) json.put("size", content.size.toString())
        // files keeps insertion order, so lists return files oldest first.
        files[id] = file
        return json
    }

    /** Applies the writable metadata sent with an update and stamps the change. */
    private fun update(file: DriveFile, meta: JSONObject) {
        // Only these keys are copied from meta; parents and any other keys sent there are left as
        // they were.
        for (key in listOf("name", "mimeType", "description")) if (meta.has(key)) file.meta.put(key, meta.get(key))
        file.content?.let { file.meta.put("size", it.size.toString()) }
        file.meta.put("modifiedTime", dateText(Date()))
    }

    private fun usage(): Long = files.values.sumOf { (it.content?.size ?: 0).toLong() }

    // ---- People and Photos ----

    private fun people(method: String, segs: List<String>, query: Map<String, String>): Reply {
        // segs holds no host part here, so paths look like v1/people/....
        if (method != "GET" || segs.size < 3 || segs[0] != "v1" || segs[1] != "people") return notFound()
        if (query["personFields"].isNullOrEmpty()) return json(400, apiError(400, "INVALID_ARGUMENT", "personFields mask is required."))
        if (segs.size == 4 && segs[2] == "me" && segs[3] == "connections") {
            // Connections lists every contact, whichever account the token names.
            return page(contacts, query, 100, "connections", JSONObject().put("totalPeople", contacts.size).put("totalItems", contacts.size))
        }
        if (segs.size != 3) return notFound()
        // people.get matches the full resourceName, e.g. people/c1 for the segment c1.
        val person = contacts.firstOrNull { it.getString("resourceName") == "people/${segs[2]}" } ?: return notFound()
        return json(200, person)
    }

    private fun photos(method: String, segs: List<String>, query: Map<String, String>): Reply {
        if (method != "GET" || segs.firstOrNull() != "v1") return notFound()
        return when {
            // albums lists only unshared albums and sharedAlbums only shared ones, while
            // albums.get finds either kind.
            segs == listOf("v1", "albums") -> page(albums.filter { !it.second }.map { it.first }, query, 20, "albums", JSONObject())
            segs == listOf("v1", "sharedAlbums") -> page(albums.filter { it.second }.map { it.first }, query, 20, "sharedAlbums", JSONObject())
            segs.size == 3 && segs[1] == "albums" -> json(200, albums.firstOrNull { it.first.getString("id") == segs[2] }?.first ?: return notFound())
            else -> notFound()
        }
    }

    /** One page of items under key: pageToken is the offset, pageSize is capped by this server's pageSize. */
    private fun page(items: List<JSONObject>, query: Map<String, String>, defaultSize: Int, key: String, answer: JSONObject): Reply {
        // pageToken is a plain offset, and a non-number gives 400. With pageSize 2 and five items,
        // the first page holds items 0-1 with token 2, the next holds 2-3 with token 4, and the
        // last holds item 4 with no token.
        val start = query["pageToken"]?.let { it.toIntOrNull() ?: return json(400, apiError(400, "INVALID_ARGUMENT", "Invalid pageToken")) } ?: 0
        // The client's pageSize is used, or the default when it is absent or not positive. Either
        // is cut to this server's pageSize, so a request for 100 gets 2 by default.
        val size = minOf(query["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: defaultSize, pageSize)
        val end = minOf(start + size, items.size)
        // minOf(start, end) keeps a token past the end from breaking subList; such a page is
        // empty.
        answer.put(key, JSONArray(items.subList(minOf(start, end), end)))
        if (end < items.size) answer.put("nextPageToken", end.toString())
        return json(200, answer)
    }

    // ---- helpers ----

    private fun JSONArray.values(): List<Any?> = (0 until length()).map { opt(it) }

    private fun mimeOf(name: String): String = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    private fun dateText(d: Date): String {
        // Timestamps are in UTC with milliseconds and a literal Z suffix.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(d)
    }

    /**
     * Gives 32 hex digits from a random UUID. It is used for ids, etags and token bodies.
     */
    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    private fun parseForm(text: String?): Map<String, String> {
        val r = HashMap<String, String>()
        if (text.isNullOrEmpty()) return r
        for (pair in text.split("&")) {
            if (pair.isEmpty()) continue
            // A pair without "=" maps its name to an empty value. A repeated name keeps its last
            // value.
            r[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        return r
    }

    private fun json(code: Int, obj: JSONObject) =
        Reply(code, obj.toString().toByteArray(Charsets.UTF_8), mapOf("Content-Type" to "application/json; charset=UTF-8"))

    private fun notFound() = json(404, apiError(404, "NOT_FOUND", "Requested entity was not found."))

    private fun apiError(code: Int, status: String, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status))

    private fun oauthError(error: String, description: String) =
        JSONObject().put("error", error).put("error_description", description)

    companion object {
        // A metadata-only create with this mimeType makes a folder, which has no content and no
        // size.
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
    }
}
