// Stand-in for Microsoft's servers, for test runs on loopback only (mounted by standin.Standins):
// - login.microsoftonline.com: the identity platform's OAuth 2.0 token endpoint /common/oauth2/v2.0/token
//   (authorization_code and refresh_token grants). The /authorize page is a browser page; a test plays the
//   browser through authorize(email, displayName).
// - graph.microsoft.com: the Microsoft Graph v1.0 calls OneDrivePlugin makes (/me, /me/photo, /drives, drive
//   items, children with @odata.nextLink paging, thumbnails, /me/drive/sharedWithMe, folder creation, simple
//   uploads), plus the pre-authenticated download and thumbnail URLs that Graph hands out.
// It keeps what it is sent (users, drives, items, content, tokens) and answers from it.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class MicrosoftServer(private val pageSize: Int = 2) : HttpHandler {
  val hosts = listOf("login.microsoftonline.com", "graph.microsoft.com")

  private class User(val id: String, val email: String, var displayName: String, val driveId: String) {
    var photo: ByteArray? = null
  }

  private class Item(val id: String, val driveId: String, val parentId: String?, val name: String, val isFolder: Boolean) {
    var content = ByteArray(0)
    val created = Date()
    var modified = Date(created.time)
    val children = ArrayList<String>()
  }

  private class Code(val email: String, val redirectUri: String?)
  private class AccessToken(val email: String, var expiresAt: Long)
  private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

  private val lock = Any()
  private val users = LinkedHashMap<String, User>()               // by email
  private val driveOwners = HashMap<String, String>()             // drive id -> email
  private val roots = HashMap<String, String>()                   // drive id -> root item id
  private val items = HashMap<String, Item>()
  private val codes = HashMap<String, Code>()                     // auth code -> user, redeemed once
  private val refreshTokens = HashMap<String, String>()           // refresh token -> email
  private val accessTokens = HashMap<String, AccessToken>()
  private val shares = HashMap<String, LinkedHashSet<String>>()   // email -> ids of items shared with them
  private val skipTokens = HashMap<String, Pair<String, Int>>()   // skip token -> (folder id, offset)
  private val linkTokens = HashMap<String, String>()              // download/thumbnail token -> item id
  private val itemLinkTokens = HashMap<String, String>()          // item id -> its token
  private var seq = 100

  // ---- members for tests ----

  /** Adds the user (with a drive and its root folder) if missing; returns the user's drive id. */
  fun addUser(email: String, displayName: String): String {
    synchronized(lock) {
      val user = users[email]
      if (user != null) {
        user.displayName = displayName
        return user.driveId
      }
      val driveId = hex16()
      users[email] = User(hex16(), email, displayName, driveId)
      driveOwners[driveId] = email
      val root = Item(newItemId(driveId), driveId, null, "root", true)
      items[root.id] = root
      roots[driveId] = root.id
      return driveId
    }
  }

  /** Plays the consent page: the user signs in and the page redirects with this code. */
  fun authorize(email: String, displayName: String, redirectUri: String? = null): String = synchronized(lock) {
    addUser(email, displayName)
    val code = "M.C5_" + UUID.randomUUID().toString()
    codes[code] = Code(email, redirectUri)
    code
  }

  fun driveId(email: String): String = synchronized(lock) { user(email).driveId }

  fun rootId(email: String): String = synchronized(lock) { roots[user(email).driveId]!! }

  /** Makes a folder in parentId (null or "root": the drive's root); returns its id. */
  fun addFolder(email: String, parentId: String?, name: String): String {
    synchronized(lock) {
      val parent = ownFolder(email, parentId)
      val found = findChild(parent, name)
      if (found != null) {
        require(found.isFolder) { "$name is a file" }
        return found.id
      }
      return newItem(parent, name, true).id
    }
  }

  /** Stores a file in parentId (null or "root": the drive's root), replacing one of the same name; returns its id. */
  fun addFile(email: String, parentId: String?, name: String, bytes: ByteArray): String = synchronized(lock) {
    val parent = ownFolder(email, parentId)
    val item = findChild(parent, name) ?: newItem(parent, name, false)
    require(!item.isFolder) { "$name is a folder" }
    item.content = bytes.copyOf()
    item.modified = Date()
    item.id
  }

  /** Shares fromEmail's item with toEmail (read and write); it shows in toEmail's sharedWithMe. */
  fun shareItem(fromEmail: String, itemId: String, toEmail: String) = synchronized(lock) {
    val item = items[itemId] ?: throw IllegalArgumentException("no item $itemId")
    require(driveOwners[item.driveId] == fromEmail) { "$itemId is not in $fromEmail's drive" }
    user(toEmail)
    shares.getOrPut(toEmail) { LinkedHashSet() }.add(itemId)
    Unit
  }

  /** Keeps a profile photo for the user (null removes it). */
  fun setPhoto(email: String, bytes: ByteArray?) = synchronized(lock) {
    user(email).photo = bytes?.copyOf()
  }

  /** Every access token issued so far answers 401 from now on; refresh tokens stay good. */
  fun expireAccessTokens() = synchronized(lock) {
    val now = nowSec()
    for (t in accessTokens.values) t.expiresAt = now
  }

  /** The user's refresh tokens stop working (400 invalid_grant). */
  fun revokeRefreshTokens(email: String) = synchronized(lock) {
    refreshTokens.values.removeAll { it == email }
    Unit
  }

  /** The bytes kept for a file, or null. */
  fun content(itemId: String): ByteArray? = synchronized(lock) {
    items[itemId]?.takeIf { !it.isFolder }?.content?.copyOf()
  }

  /** The id of the child of that name (names compare without case, as OneDrive does), or null. */
  fun childId(parentId: String, name: String): String? = synchronized(lock) {
    items[parentId]?.let { findChild(it, name) }?.id
  }

  fun childNames(parentId: String): List<String> = synchronized(lock) {
    items[parentId]?.children?.map { items[it]!!.name } ?: emptyList()
  }

  // ---- HTTP ----

  override fun handle(ex: HttpExchange) {
    val reply = try {
      val body = ex.requestBody.use { it.readBytes() }
      val raw = ex.requestURI.rawPath
      val host = raw.removePrefix("/").substringBefore('/')
      val path = raw.removePrefix("/$host")
      val query = parseForm(ex.requestURI.rawQuery)
      synchronized(lock) {
        if (host == "login.microsoftonline.com") {
          identity(ex.requestMethod, path, body)
        } else {
          graph(ex.requestMethod, path, query, ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Range"), body)
        }
      }
    } catch (e: Throwable) {
      json(500, graphError("generalException", e.toString()))
    }
    for ((k, v) in reply.headers) ex.responseHeaders.set(k, v)
    ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1L else reply.body.size.toLong())
    if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
    ex.close()
  }

  private fun identity(method: String, path: String, body: ByteArray): Reply {
    if (method != "POST" || path != "/common/oauth2/v2.0/token") {
      return json(404, oauthError("invalid_request", "no endpoint $method $path"))
    }
    val form = parseForm(String(body, Charsets.UTF_8))
    // Only the presence of client_id is checked, so any value passes, and client_secret and the
    // PKCE code_verifier are never read. The identity platform rejects a client id that is not
    // registered and checks those fields.
    if (form["client_id"].isNullOrEmpty()) return json(400, oauthError("invalid_request", "client_id is missing"))
    val email: String
    val refreshToken: String
    when (form["grant_type"]) {
      "authorization_code" -> {
        val code = codes.remove(form["code"] ?: "")
          ?: return json(400, oauthError("invalid_grant", "the code is unknown or already redeemed"))
        // The redirect_uri is compared only when authorize was given one, so a code issued without
        // one is redeemed whatever redirect_uri the form carries. The identity platform requires a
        // redirect_uri that matches the one in the authorize request.
        if (code.redirectUri != null && code.redirectUri != form["redirect_uri"]) {
          return json(400, oauthError("invalid_grant", "redirect_uri differs from the authorize request's"))
        }
        email = code.email
        refreshToken = "M.R3_" + UUID.randomUUID().toString()
        refreshTokens[refreshToken] = email
      }
      "refresh_token" -> {
        refreshToken = form["refresh_token"] ?: ""
        email = refreshTokens[refreshToken]
          ?: return json(400, oauthError("invalid_grant", "the refresh token is unknown or revoked"))
      }
      else -> return json(400, oauthError("unsupported_grant_type", "grant_type ${form["grant_type"]} is not supported"))
    }
    val accessToken = "EwA_" + UUID.randomUUID().toString()
    // Every access token here lasts exactly 3600 seconds, and expires_in always says so. Lifetimes
    // from the identity platform vary.
    accessTokens[accessToken] = AccessToken(email, nowSec() + 3600)
    return json(200, JSONObject()
      .put("token_type", "Bearer")
      .putOpt("scope", form["scope"])
      .put("expires_in", 3600)
      .put("access_token", accessToken)
      .put("refresh_token", refreshToken))
  }

  private fun graph(method: String, path: String, query: Map<String, String>, auth: String?, range: String?, body: ByteArray): Reply {
    val segs = path.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    // pre-authenticated links, as Graph's download and thumbnail URLs are
    if (segs.size == 2 && segs[0] == "download") {
      val item = linkTokens[segs[1]]?.let { items[it] } ?: return json(404, graphError("itemNotFound", "link unknown"))
      return download(item, range)
    }
    if (segs.size == 3 && segs[0] == "thumbnail") {
      val item = linkTokens[segs[1]]?.let { items[it] } ?: return json(404, graphError("itemNotFound", "link unknown"))
      val bound = thumbBounds[segs[2]] ?: return json(404, graphError("itemNotFound", "no size ${segs[2]}"))
      val img = readImage(item) ?: return json(404, graphError("itemNotFound", "no thumbnail"))
      return Reply(200, jpeg(scale(img, bound)), mapOf("Content-Type" to "image/jpeg"))
    }

    val token = if (auth != null && auth.startsWith("Bearer ")) accessTokens[auth.removePrefix("Bearer ")] else null
    if (token == null) return json(401, graphError("InvalidAuthenticationToken", "Access token is missing or invalid."))
    if (token.expiresAt <= nowSec()) return json(401, graphError("InvalidAuthenticationToken", "Lifetime validation failed, the token is expired."))
    val user = users[token.email]!!

    if (segs.isEmpty() || segs[0] != "v1.0") return json(404, graphError("invalidRequest", "no resource $path"))
    val s = segs.drop(1)
    return when {
      // /me answers only id, displayName, userPrincipalName and mail. A Graph user resource also
      // carries further properties, such as givenName and surname.
      s == listOf("me") && method == "GET" -> json(200, userJson(user))
      s.size >= 2 && s[0] == "me" && s[1] == "photo" -> photo(method, user, s.drop(2))
      s.size >= 3 && s[0] == "users" && s[2] == "photo" -> {
        val u = users.values.firstOrNull { it.id == s[1] || it.email == s[1] }
          ?: return json(404, graphError("ResourceNotFound", "no user ${s[1]}"))
        photo(method, u, s.drop(3))
      }
      s == listOf("drives") && method == "GET" -> json(200, JSONObject().put("value", JSONArray().put(driveJson(user.driveId))))
      s.size >= 2 && s[0] == "me" && s[1] == "drive" -> drive(method, user, user.driveId, s.drop(2), query, range, body)
      s.size >= 2 && s[0] == "drives" -> drive(method, user, s[1], s.drop(2), query, range, body)
      else -> json(400, graphError("invalidRequest", "unsupported $method $path"))
    }
  }

  private fun photo(method: String, user: User, rest: List<String>): Reply {
    val bytes = user.photo
    if (method != "GET") return json(405, graphError("invalidRequest", "$method not supported"))
    if (bytes == null) return json(404, graphError("ImageNotFound", "The photo wasn't found."))
    val mime = URLConnection.guessContentTypeFromStream(ByteArrayInputStream(bytes)) ?: "application/octet-stream"
    if (rest == listOf("\$value")) return Reply(200, bytes, mapOf("Content-Type" to mime))
    if (rest.isNotEmpty()) return json(400, graphError("invalidRequest", "unsupported photo request"))
    val meta = JSONObject()
      .put("@odata.id", "https://graph.microsoft.com/v1.0/users/${user.id}/photo")
      .put("@odata.mediaContentType", mime)
    val img = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Throwable) { null }
    if (img != null) meta.put("width", img.width).put("height", img.height)
    return json(200, meta)
  }

  private fun drive(method: String, user: User, driveId: String, rest: List<String>, query: Map<String, String>, range: String?, body: ByteArray): Reply {
    val owner = driveOwners[driveId] ?: return json(404, graphError("itemNotFound", "no drive $driveId"))
    if (rest.isEmpty() && method == "GET") {
      return if (owner == user.email) json(200, driveJson(driveId)) else json(403, graphError("accessDenied", "not your drive"))
    }
    if (rest == listOf("sharedWithMe") && method == "GET") {
      if (owner != user.email) return json(403, graphError("accessDenied", "not your drive"))
      val value = JSONArray()
      for (id in shares[user.email] ?: emptySet<String>()) {
        val item = items[id] ?: continue
        val remote = itemJson(item, false).put("shared", JSONObject().put("owner", JSONObject()
          .put("user", JSONObject().put("id", users[driveOwners[item.driveId]]!!.id).put("displayName", users[driveOwners[item.driveId]]!!.displayName))))
        value.put(JSONObject()
          .put("id", item.id)
          .put("name", item.name)
          .put("size", sizeOf(item))
          .put("lastModifiedDateTime", dateText(item.modified))
          .put("remoteItem", remote))
      }
      return json(200, JSONObject().put("value", value))
    }

    // "root" or "items/{id}", either optionally followed by ":/relative/path:"
    var idx: Int
    val ref: String
    if (rest[0] == "root" || rest[0] == "root:") {
      ref = rest[0]
      idx = 1
    } else if (rest[0] == "items" && rest.size > 1) {
      ref = rest[1]
      idx = 2
    } else {
      return json(400, graphError("invalidRequest", "unsupported drive request ${rest.joinToString("/")}"))
    }
    val baseId = if (ref.removeSuffix(":") == "root") roots[driveId]!! else ref.removeSuffix(":")
    val base = items[baseId]?.takeIf { it.driveId == driveId && canSee(user, it) }
      ?: return json(404, graphError("itemNotFound", "The resource could not be found."))
    val relPath = ArrayList<String>()
    if (ref.endsWith(":")) {
      while (idx < rest.size) {
        val seg = rest[idx++]
        if (seg.endsWith(":")) {
          if (seg.length > 1) relPath.add(seg.removeSuffix(":"))
          break
        }
        relPath.add(seg)
      }
    }
    val op = rest.drop(idx)

    var parent = base
    for (i in 0 until relPath.size - 1) {
      parent = findChild(parent, relPath[i])?.takeIf { it.isFolder }
        ?: return json(404, graphError("itemNotFound", "The resource could not be found."))
    }
    val target = if (relPath.isEmpty()) base else findChild(parent, relPath.last())

    if (op == listOf("content") && method == "PUT") {
      if (target != null) {
        if (target.isFolder) return json(409, graphError("nameAlreadyExists", "${target.name} is a folder"))
        target.content = body
        target.modified = Date()
        return json(200, itemJson(target, true))
      }
      if (!parent.isFolder) return json(400, graphError("invalidRequest", "${parent.name} is not a folder"))
      val item = newItem(parent, relPath.last(), false)
      item.content = body
      return json(201, itemJson(item, true))
    }
    if (target == null) return json(404, graphError("itemNotFound", "The resource could not be found."))

    return when {
      op.isEmpty() && method == "GET" -> json(200, itemJson(target, true))
      op == listOf("children") && method == "GET" -> children(target, query)
      op == listOf("children") && method == "POST" -> createChild(target, body)
      op == listOf("thumbnails") && method == "GET" -> thumbnails(target, query)
      op == listOf("content") && method == "GET" -> {
        if (target.isFolder) json(400, graphError("invalidRequest", "a folder has no content"))
        else Reply(302, ByteArray(0), mapOf("Location" to downloadUrl(target)))
      }
      else -> json(400, graphError("invalidRequest", "unsupported $method ${op.joinToString("/")}"))
    }
  }

  private fun children(folder: Item, query: Map<String, String>): Reply {
    if (!folder.isFolder) return json(400, graphError("invalidRequest", "${folder.name} is not a folder"))
    val skip = query["\$skiptoken"] ?: query["skiptoken"]
    val offset = if (skip == null) 0 else {
      val state = skipTokens[skip]?.takeIf { it.first == folder.id }
        ?: return json(400, graphError("invalidRequest", "skip token unknown"))
      state.second
    }
    val value = JSONArray()
    for (id in folder.children.drop(offset).take(pageSize)) value.put(itemJson(items[id]!!, true))
    val out = JSONObject().put("value", value)
    if (offset + pageSize < folder.children.size) {
      val next = UUID.randomUUID().toString().replace("-", "")
      skipTokens[next] = Pair(folder.id, offset + pageSize)
      out.put("@odata.nextLink", "https://graph.microsoft.com/v1.0/drives/${folder.driveId}/items/${folder.id}/children?\$skiptoken=$next")
    }
    return json(200, out)
  }

  private fun createChild(parent: Item, body: ByteArray): Reply {
    if (!parent.isFolder) return json(400, graphError("invalidRequest", "${parent.name} is not a folder"))
    val req = try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: Throwable) {
      return json(400, graphError("invalidRequest", "body is not JSON"))
    }
    val name = req.optString("name")
    if (name.isEmpty()) return json(400, graphError("invalidRequest", "name is missing"))
    if (!req.has("folder")) return json(400, graphError("invalidRequest", "only folders are made through children"))
    var useName = name
    val existing = findChild(parent, name)
    if (existing != null) {
      when (req.optString("@microsoft.graph.conflictBehavior", "fail")) {
        "replace" -> removeTree(existing)
        "rename" -> {
          var n = 1
          while (findChild(parent, "$name $n") != null) n++
          useName = "$name $n"
        }
        else -> return json(409, graphError("nameAlreadyExists", "An item with the name $name already exists."))
      }
    }
    return json(201, itemJson(newItem(parent, useName, true), true))
  }

  private fun thumbnails(item: Item, query: Map<String, String>): Reply {
    val value = JSONArray()
    // Thumbnails come only from file bytes that ImageIO can decode; any other item gives an empty
    // value array. Graph also makes thumbnails for kinds such as video, PDF and Office files.
    val img = readImage(item)
    if (img != null) {
      val select = (query["select"] ?: query["\$select"])?.split(",")?.map { it.trim() }
      val set = JSONObject().put("id", "0")
      for ((name, bound) in thumbBounds) {
        if (select != null && name !in select) continue
        val (w, h) = fit(img.width, img.height, bound)
        set.put(name, JSONObject()
          .put("url", "https://graph.microsoft.com/thumbnail/${linkToken(item)}/$name")
          .put("width", w)
          .put("height", h))
      }
      value.put(set)
    }
    return json(200, JSONObject().put("value", value))
  }

  private fun download(item: Item, range: String?): Reply {
    val data = item.content
    val total = data.size
    val headers = hashMapOf("Content-Type" to mimeOf(item.name), "Accept-Ranges" to "bytes")
    val m = if (range == null) null else Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
    // no Range, or one that cannot be read: the whole file
    if (m == null || (m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty())) return Reply(200, data, headers)
    val start: Long
    val end: Long
    if (m.groupValues[1].isEmpty()) {
      start = maxOf(0L, total - m.groupValues[2].toLong())
      end = total - 1L
    } else {
      start = m.groupValues[1].toLong()
      end = if (m.groupValues[2].isEmpty()) total - 1L else minOf(m.groupValues[2].toLong(), total - 1L)
    }
    if (start >= total || start > end) {
      return Reply(416, ByteArray(0), mapOf("Content-Range" to "bytes */$total"))
    }
    headers["Content-Range"] = "bytes $start-$end/$total"
    return Reply(206, data.copyOfRange(start.toInt(), end.toInt() + 1), headers)
  }

  // ---- state helpers ----

  private fun user(email: String): User = users[email] ?: throw IllegalArgumentException("no user $email")

  private fun ownFolder(email: String, parentId: String?): Item {
    val u = user(email)
    val id = if (parentId == null || parentId == "root") roots[u.driveId]!! else parentId
    val parent = items[id] ?: throw IllegalArgumentException("no item $id")
    require(parent.driveId == u.driveId && parent.isFolder) { "$id is not a folder in $email's drive" }
    return parent
  }

  private fun newItemId(driveId: String): String = "${driveId.uppercase(Locale.US)}!${seq++}"

  private fun newItem(parent: Item, name: String, isFolder: Boolean): Item {
    val item = Item(newItemId(parent.driveId), parent.driveId, parent.id, name, isFolder)
    items[item.id] = item
    parent.children.add(item.id)
    return item
  }

  private fun removeTree(item: Item) {
    for (id in item.children.toList()) items[id]?.let { removeTree(it) }
    items.remove(item.id)
    item.parentId?.let { items[it]?.children?.remove(item.id) }
    itemLinkTokens.remove(item.id)?.let { linkTokens.remove(it) }
    for (set in shares.values) set.remove(item.id)
  }

  private fun findChild(parent: Item, name: String): Item? =
    parent.children.map { items[it]!! }.firstOrNull { it.name.equals(name, ignoreCase = true) }

  /** The drive's owner sees all of it; others see what is shared with them and what lies under it. */
  private fun canSee(user: User, item: Item): Boolean {
    if (driveOwners[item.driveId] == user.email) return true
    val shared = shares[user.email] ?: return false
    var cur: Item? = item
    while (cur != null) {
      if (cur.id in shared) return true
      cur = cur.parentId?.let { items[it] }
    }
    return false
  }

  private fun sizeOf(item: Item): Long =
    if (item.isFolder) item.children.sumOf { sizeOf(items[it]!!) } else item.content.size.toLong()

  /**
   * A link token is made once per item and never expires, so its download and thumbnail URLs keep
   * working until removeTree drops the item. Graph's pre-authenticated download URLs are
   * short-lived.
   */
  private fun linkToken(item: Item): String = itemLinkTokens.getOrPut(item.id) {
    val t = UUID.randomUUID().toString().replace("-", "")
    linkTokens[t] = item.id
    t
  }

  private fun downloadUrl(item: Item) = "https://graph.microsoft.com/download/${linkToken(item)}"

  private fun readImage(item: Item): BufferedImage? =
    if (item.isFolder || item.content.isEmpty()) null
    else try { ImageIO.read(ByteArrayInputStream(item.content)) } catch (e: Throwable) { null }

  // ---- JSON shapes ----

  private fun userJson(u: User) = JSONObject()
    .put("id", u.id)
    .put("displayName", u.displayName)
    .put("userPrincipalName", u.email)
    .put("mail", u.email)

  private fun driveJson(driveId: String): JSONObject {
    val owner = users[driveOwners[driveId]]!!
    return JSONObject()
      .put("id", driveId)
      .put("driveType", "personal")
      .put("owner", JSONObject().put("user", JSONObject().put("id", owner.id).put("displayName", owner.displayName)))
  }

  private fun itemJson(item: Item, withDownload: Boolean): JSONObject {
    val o = JSONObject()
      .put("id", item.id)
      .put("name", item.name)
      .put("size", sizeOf(item))
      .put("createdDateTime", dateText(item.created))
      .put("lastModifiedDateTime", dateText(item.modified))
    val ref = JSONObject().put("driveId", item.driveId).put("driveType", "personal")
    // parentReference here carries no path, and the file facet below has no hashes, though Graph
    // normally sends both.
    if (item.parentId != null) ref.put("id", item.parentId)
    o.put("parentReference", ref)
    if (item.isFolder) {
      o.put("folder", JSONObject().put("childCount", item.children.size))
      if (item.parentId == null) o.put("root", JSONObject())
    } else {
      o.put("file", JSONObject().put("mimeType", mimeOf(item.name)))
      if (withDownload) o.put("@microsoft.graph.downloadUrl", downloadUrl(item))
    }
    return o
  }

  // ---- small utilities ----

  private val thumbBounds = linkedMapOf("small" to 96, "medium" to 176, "large" to 800)

  private fun fit(w: Int, h: Int, bound: Int): Pair<Int, Int> {
    val f = minOf(1.0, bound.toDouble() / maxOf(w, h))
    return Pair(maxOf(1, Math.round(w * f).toInt()), maxOf(1, Math.round(h * f).toInt()))
  }

  /** Nearest-neighbour scaling into a plain RGB image (no AWT graphics needed). */
  private fun scale(img: BufferedImage, bound: Int): BufferedImage {
    val (w, h) = fit(img.width, img.height, bound)
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until h) for (x in 0 until w) {
      out.setRGB(x, y, img.getRGB(x * img.width / w, y * img.height / h))
    }
    return out
  }

  private fun jpeg(img: BufferedImage): ByteArray {
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "jpg", out)
    return out.toByteArray()
  }

  private fun mimeOf(name: String): String = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

  private fun dateText(d: Date): String {
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(d)
  }

  private fun nowSec(): Long = System.currentTimeMillis() / 1000

  private fun hex16(): String = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

  private fun parseForm(text: String?): Map<String, String> {
    val r = HashMap<String, String>()
    if (text.isNullOrEmpty()) return r
    for (pair in text.split("&")) {
      if (pair.isEmpty()) continue
      val k = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
      r[k] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }
    return r
  }

  private fun json(code: Int, obj: JSONObject) =
    Reply(code, obj.toString().toByteArray(Charsets.UTF_8), mapOf("Content-Type" to "application/json; charset=utf-8"))

  private fun graphError(code: String, message: String) =
    JSONObject().put("error", JSONObject().put("code", code).put("message", message))

  private fun oauthError(error: String, description: String) =
    JSONObject().put("error", error).put("error_description", description)
}
