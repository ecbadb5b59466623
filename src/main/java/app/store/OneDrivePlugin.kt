/*
 * Connects Flutter method-channel calls to OneDrive through the Microsoft identity and Microsoft
 * Graph HTTP endpoints. Sign-in takes two steps. GetAuthCode opens the browser at the authorize
 * page, and the code that comes back is passed to FetchToken, which trades it for a refresh token
 * and stores the account under its email in the settings map "onedrive_acct". Every later handler
 * names that email: getAccessToken turns the stored refresh token into an access token, caches it
 * in tokenCache, and getAuthHeaders wraps it in a bearer header for each Graph request. Each
 * handler reads its arguments on the calling thread, runs a companion function in a GlobalScope
 * coroutine on Dispatchers.IO, and passes the Result to rsltMain.
 */
package app.store

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Date
import java.util.HashMap
import prcj.common.Appl
import org.json.JSONObject
import app.store.AppUtils.buildUrl
import app.store.AppUtils.getExternalFilesDir
import app.store.AppUtils.getInt
import app.store.AppUtils.jsonObjectToMap
import app.store.AppUtils.logError
import app.store.AppUtils.logException
import app.store.AppUtils.mapToJsonBytes
import app.store.AppUtils.mapToUrlQuery
import app.store.AppUtils.request
import app.store.AppUtils.sendJsonRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Registers eight handlers with BasePlugin. The network work sits in the companion object, whose
 * functions read no instance state except what is passed in, such as the database given to
 * exchangeAuthCode.
 */
class OneDrivePlugin : BasePlugin("OneDrivePlugin") {
  override fun initialize() {
    registerMethod(::GetAuthCode)
    registerMethod(::FetchToken)
    registerMethod(::Get)
    registerMethod(::ListFolder)
    registerMethod(::ThumbnailLink)
    registerMethod(::CreateFolder)
    registerMethod(::Upload)
    registerMethod(::Download)
  }
 
  /**
   * Builds the authorize URL. The offline_access scope is what makes the token endpoint return a
   * refresh token, and prompt=select_account makes the page show the account picker even when one
   * account is already signed in.
   */
  private fun GetAuthCode(call: MethodCall, result: MethodChannel.Result) {
    val uri = buildUrl("https://login.microsoftonline.com/common/oauth2/v2.0/authorize", hashMapOf(
      "client_id" to clientId(),
      "response_type" to "code",
      "scope" to "files.readwrite.all offline_access User.Read",
      "redirect_uri" to redirectUri(),
      "prompt" to "select_account"
    ))
    // Replies at once with no value. The authorization code arrives later through the redirect
    // URI, outside this call, and must then be handed to FetchToken.
    this.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    replyValue(result)
  }

  private fun FetchToken(call: MethodCall, result: MethodChannel.Result) {
    // The !! makes a missing argument throw here on the channel thread, before any coroutine
    // starts. Every handler below uses !! the same way for its required arguments.
    val code = call.argument<String>("auth_code")!!
    // GlobalScope is not tied to the activity, so the exchange runs to completion even if the
    // activity is closed meanwhile.
    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.exchangeAuthCode(database, code))
    }
  }

  private fun Get(call: MethodCall, result: MethodChannel.Result) {
    val email = call.argument<String>("email")!!
    val driveId = call.argument<String>("drive_id")!!
    val fileId = call.argument<String>("fileId")!!
    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.getItem(email, driveId, fileId))
    }
  }

  /**
   * drive_id, folder_id and nextLink may be null. A null folder_id lists every drive root plus the
   * items shared with the user, and a non-null nextLink fetches the following page of a listing
   * begun earlier.
   */
  private fun ListFolder(call: MethodCall, result: MethodChannel.Result) {
    val email = call.argument<String>("email")!!
    val driveId = call.argument<String>("drive_id")
    val folderId = call.argument<String>("folder_id")
    val nextLink = call.argument<String>("nextLink")
    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.listFolder(email, driveId, folderId, nextLink))
    }
  }

  private fun ThumbnailLink(call: MethodCall, result: MethodChannel.Result) {
    val email = call.argument<String>("email")!!
    val driveId = call.argument<String>("drive_id")
    val itemId = call.argument<String>("item_id")
    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.getThumbnails(email, driveId, itemId))
    }
  }

  private fun CreateFolder(call: MethodCall, result: MethodChannel.Result) {
    val email = call.argument<String>("email")!!
    val driveId = call.argument<String>("drive_id")!!
    val folderId = call.argument<String>("folder_id")!!
    val folderName = call.argument<String>("folder_name")!!
    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.createFolder(email, driveId, folderId, folderName))
    }
  }

  /**
   * With a null id a new file is created under folderId. Only metaData["name"] is used from
   * metaData; its other keys are not sent.
   */
  private fun Upload(call: MethodCall, result: MethodChannel.Result) {
    val email = call.argument<String>("email")!!
    val id = call.argument<String>("id")
    val folderId = call.argument<String>("folderId")!!
    val metaData = call.argument<HashMap<String, Any>>("metaData")!!
    val filePath = call.argument<String>("filePath")!!
    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.uploadFile(email, id, folderId, metaData, filePath))
    }
  }

  private fun Download(call: MethodCall, result: MethodChannel.Result) {
    val email = call.argument<String>("email")!!
    val driveId = call.argument<String>("driveId")!!
    val fileId = call.argument<String>("fileId")!!
    val filePath = call.argument<String>("filePath")!!
    // When true, download returns after each 1 MiB range. The partial cache file keeps the
    // progress, so calling again resumes where the last call stopped.
    val oneChunkOnly = call.argument<Boolean>("oneChunkOnly")!!

    GlobalScope.launch(Dispatchers.IO) {
      rsltMain(result, OneDrivePlugin.download(email, driveId, fileId, filePath, oneChunkOnly))
    }
  }

  companion object {
    /**
     * The cache is keyed by email; the calls that use it run in the blocks launched by the method
     * handlers, so it is read and written under its own lock.
     */
    private val tokenCache = HashMap<Any, AccountData>()
    /**
     * Returns the live map, not a copy. Any code that reads or writes it should lock on it, as
     * getAccessToken does.
     */
    fun getTokenCache(): HashMap<Any, AccountData> {
      return tokenCache
    }

    /**
     * Picks one of two client ids by Appl.applId(). The authorize request and both token requests
     * must use the same id and the matching redirectUri().
     */
    fun clientId(): String {
      return if (Appl.applId() == "in.prcj.allsync") "ONEDRIVE_CLIENT_ID_ALLSYNC" else "ONEDRIVE_CLIENT_ID_PHOTOSHARE"
    }

    fun redirectUri(): String {
      return if (Appl.applId() == "in.prcj.allsync") "customscheme://allsync/onedrive_auth" else "customscheme://photoshare/onedrive_auth"
    }

    /**
     * Reads the refresh token that exchangeAuthCode stored for this email. If the settings map or
     * the email entry is missing, the !! or the cast throws; getAccessToken catches that.
     */
    private fun loadRefreshToken(email: String): Result {
      val db = AppHelper.getDatabase(Appl.appContext)
      val accountInfo = db.settings().getMap("onedrive_acct")!!
      val accountData = accountInfo[email] as HashMap<String, Any?>
      val refreshToken = accountData["refresh_token"] as String
      return refreshAccessToken(refreshToken)
    }

    /**
     * Performs the OAuth refresh_token grant as a form-encoded POST and returns only the
     * access_token from the reply.
     */
    private fun refreshAccessToken(refreshToken: String): Result {
      val requestData = hashMapOf<String, Any>(
        "client_id" to clientId(),
        "scope" to "files.readwrite.all offline_access User.Read",
        "refresh_token" to refreshToken,
        "grant_type" to "refresh_token"
      )
      val contentData = mapToUrlQuery(requestData).toByteArray()
      val headers = hashMapOf<String, Any>(
        "Content-Type" to "application/x-www-form-urlencoded",
        "Content-Length" to contentData.size
      )
      val resp = request("POST", "https://login.microsoftonline.com/common/oauth2/v2.0/token", null, headers, contentData).data as HashMap<String, Any>
      // request reports the HTTP status inside its data map rather than as a failure. Any non-200
      // status is turned into an error here, with the response body appended when one is present.
      val statusCode = getInt(resp, "statusCode")
      if (statusCode != 200) {
        var err = "Error response.statusCode: " + statusCode + " "
        val bytes = resp["bytes"]
        if (bytes != null) {
          err += String(bytes as ByteArray)
        }
        logError(err)
        return Result.error(err)
      }
      val tokenData = jsonObjectToMap(JSONObject(String(resp["bytes"]!! as ByteArray)))
      return Result.successWithData(tokenData["access_token"])
    }

    /**
     * Performs the authorization_code grant, then identifies the signed-in user. On success it
     * returns the refresh token and has written the account entry to the settings.
     */
    private fun exchangeAuthCode(db: Database, code: String): Result {
      val requestData = hashMapOf<String, Any>(
        "client_id" to clientId(),
        "code" to code,
        "grant_type" to "authorization_code",
        "redirect_uri" to redirectUri()
      )
      val contentData = mapToUrlQuery(requestData).toByteArray()
      val headers = hashMapOf<String, Any>(
        "Content-Type" to "application/x-www-form-urlencoded",
        "Content-Length" to contentData.size
      )
      val rsp = sendJsonRequest("POST", "https://login.microsoftonline.com/common/oauth2/v2.0/token", null, headers, contentData)
      if (!rsp.isSuccess()) {
        return rsp
      }
      val data = (rsp.data) as HashMap<String, Any>
      // A reply without refresh_token ends the sign-in here, and nothing is stored.
      val refreshToken = data["refresh_token"] ?: return Result.error("fetchToken failed")

      // Uses the fresh refresh token once to obtain the access token needed for the /me calls
      // below.
      val rsp1 = refreshAccessToken(refreshToken as String)
      if (!rsp1.isSuccess()) {
        return rsp1
      }
      val header = hashMapOf<String, Any>(
        "Authorization" to "Bearer ${rsp1.data}",
      )
      val rsp2 = sendJsonRequest("GET", "https://graph.microsoft.com/v1.0/me", null, header, null)
      if (!rsp2.isSuccess()) {
        return rsp2
      }
      val response = (rsp2.data) as HashMap<String, Any>
      val id = response["id"] as String
      // userPrincipalName becomes the key under which the account is stored. Every other function
      // receives it later as the email argument.
      val email = response["userPrincipalName"] as String
      val dispName = response["displayName"]

      // The profile photo is optional. A failed request just leaves photo_url null and does not
      // fail the sign-in.
      val rsp3 = sendJsonRequest("GET", "https://graph.microsoft.com/v1.0/me/photo", null, header, null)
      var photoUrl: String? = null
      if (rsp3.isSuccess()) {
        val photoInfo = (rsp3.data) as HashMap<String, Any>
        photoUrl = photoInfo["@odata.id"] as String?
      }
      // Starts from the stored map so that other accounts survive. Signing in again with the same
      // email replaces that entry, including its refresh token.
      val accountCache = db.settings().getMap("onedrive_acct") ?: HashMap<String, Any>()
      accountCache[email] = hashMapOf(
        "email" to email,
        "display_name" to dispName,
        "photo_url" to photoUrl,
        "refresh_token" to refreshToken,
      )
      db.settings().putMap("onedrive_acct", accountCache)
      return Result.successWithData(refreshToken)
    }

    fun getAccessToken(email: String): Result {
      val accountData = synchronized(tokenCache) { tokenCache[email] }
      // Time is kept in whole seconds. For example, a token fetched at 1000 is reused for a call
      // at 2799 (1799 < 1800), but a call at 2800 refreshes it.
      val currentTime = (System.currentTimeMillis() / 1000).toInt()
      // A cached access token is reused for 30 minutes.
      if ((accountData != null) && (currentTime - accountData.fetchTime < 30 * 60)) {
        return Result.successWithData(accountData.accessToken)
      }

      // loadRefreshToken throws for an unknown email, so its failures come back as a Result here
      // rather than as an exception.
      try {
        val rsp = loadRefreshToken(email)
        if (!rsp.isSuccess()) {
          return rsp
        }
        if (rsp.data == null) {
          return Result.error("Access Token not found")
        }
        val newCacheData = AccountData()
        newCacheData.accessToken = rsp.data as String
        newCacheData.fetchTime = currentTime
        // Only a successful refresh is cached. After a failure the next call tries the refresh
        // again.
        synchronized(tokenCache) { tokenCache[email] = newCacheData }
        return Result.successWithData(newCacheData.accessToken)
      } catch (e: Throwable) {
        logException(e)
        return Result.fromThrowable(e)
      }
    }

    /**
     * Builds a new map on every call, so callers can add Content-Type or other headers without
     * affecting any other request.
     */
    fun getAuthHeaders(email: String): Result {
      val token = getAccessToken(email)
      if (!token.isSuccess()) {
        return token
      }
      return Result.successWithData(hashMapOf("Authorization" to "Bearer ${token.data}"))
    }

    /**
     * Builds the top level that ListFolder shows when folder_id is null. It contains the root
     * entries of every drive in the /drives reply, followed by the items shared with the user.
     */
    fun listDrives(email: String): Result {
      try {
        val headers = getAuthHeaders(email)
        if (!headers.isSuccess()) {
          return headers
        }
        val header = headers.data as HashMap<String, Any>
        header["Content-Type"] = "application/json; charset=utf-8"

        val rsp = request("GET", "https://graph.microsoft.com/v1.0/drives", null, header, null)
        if (!rsp.isSuccess()) {
          return rsp
        }

        val response = (rsp.data) as HashMap<String, Any>
        val statusCode = getInt(response, "statusCode")
        if (statusCode != 200) {
          return Result.error("Error response.statusCode: $statusCode")
        }
        val responseData = jsonObjectToMap(JSONObject(String(response["bytes"] as ByteArray)))
        val drives = responseData["value"] as ArrayList<Any>
        val sortedList = ArrayList<Any?>()
        for (entry in drives) {
          val driveInfo = entry as HashMap<String, Any>
          val driveId = driveInfo["id"] as String
          val driveOwnerInfo = driveInfo["owner"] as HashMap<String, Any>
          val driveOwner = driveOwnerInfo["user"] as HashMap<String, Any>
          val driveName = driveOwner["displayName"] as String
          logError("Drive Name $driveName")

          // Each drive root is listed through listFolder with "root". A failure on any one drive
          // aborts the whole listing and returns that error.
          val dataRsp = listFolder(email, driveId, "root")

          if (!dataRsp.isSuccess()) {
            return dataRsp
          }

          val info = (dataRsp.data) as HashMap<String, Any>
          val itemsData = info["entries"] as ArrayList<Any?>
          sortedList.addAll(itemsData)
        }

        // Shared items are appended after all the drive roots, in the order the sharedWithMe reply
        // gives them.
        val dataRsp = listSharedWithMe(email)
        if (!dataRsp.isSuccess()) return dataRsp
        val resultInfo = (dataRsp.data) as ArrayList<Any?>
        sortedList.addAll(resultInfo)

        return Result.successWithData(hashMapOf<String, Any>(
          "entries" to sortedList
        ))
      } catch (e: Throwable) {
        return Result.fromThrowable(e)
      }
    }

    /**
     * Has no try of its own. Exceptions from the casts propagate to the caller, and listDrives
     * catches them.
     */
    fun listSharedWithMe(email: String): Result {
      val headers = getAuthHeaders(email)
      if (!headers.isSuccess()) {
        return headers
      }
      val header = headers.data as HashMap<String, Any>
      header["Content-Type"] = "application/json; charset=utf-8"

      val rsp = request("GET", "https://graph.microsoft.com/v1.0/me/drive/sharedWithMe", null, header, null)
      if (!rsp.isSuccess()) {
        return rsp
      }
      val response = (rsp.data) as HashMap<String, Any>
      val statusCode = getInt(response, "statusCode")
      if (statusCode != 200) {
        return Result.error("Error response.statusCode: ${statusCode}")
      }
      val responseData = jsonObjectToMap(JSONObject(String(response["bytes"] as ByteArray)))
      val sharedItems = responseData["value"] as ArrayList<Any>

      val sortedList = ArrayList<Any?>()
      for (item in sharedItems) {
        // Each shared entry names the real item only through remoteItem. Its id and the owning
        // drive are taken from there and used to fetch the item itself.
        val remoteItemInfo = (item as HashMap<String, Any>)["remoteItem"] as HashMap<String, Any>
        val itemId = remoteItemInfo["id"] as String
        val parentReferenceInfo = remoteItemInfo["parentReference"] as HashMap<String, Any>
        val driveId = parentReferenceInfo["driveId"] as String
        // Makes one getItem request per shared item, so the cost grows with the number of shared
        // entries.
        val dataRsp  = getItem(email, driveId, itemId)
        if (!dataRsp.isSuccess())  return dataRsp
        val info = (dataRsp.data) as HashMap<String, Any>
        // Uses the same keys as the entries built in listFolder, so the caller treats shared items
        // and folder children alike.
        val rsltDriveItem: HashMap<String, Any?> = hashMapOf(
          "id" to itemId,
          "name" to info["name"] as String,
          "isFolder" to info.containsKey("folder"),
          "modifiedTime" to info["lastModifiedDateTime"],
          "size" to info["size"],
          "driveId" to driveId,
        )
        sortedList.add(rsltDriveItem)
      }
      return Result.successWithData(sortedList)
    }

    /**
     * Returns the item map parsed from the Graph JSON.
     */
    fun getItem(email: String, driveId: String, fileId: String): Result {
      try {
        val rsp1 = getAuthHeaders(email)
        if (!rsp1.isSuccess())  return rsp1
        val headers = (rsp1.data) as HashMap<String, Any>
        val path = "https://graph.microsoft.com/v1.0/drives/${driveId}/items/${fileId}"
        val rsp = request("GET", path, null, headers, null)
        if (!rsp.isSuccess())  return rsp
        val response = (rsp.data) as HashMap<String, Any>
        val statusCode = getInt(response, "statusCode")
        // A missing item is a success with no data rather than an error. download turns that into
        // "Not found".
        if (statusCode == 404)  return Result.success()
        if (statusCode != 200)  return Result.error("Error response.statusCode: ${statusCode}")
        val subresp = jsonObjectToMap(JSONObject(String(response["bytes"] as ByteArray)))
        return Result.successWithData(subresp)
      } catch (e: Throwable) {
          return Result.fromThrowable(e)
      }
    }

    /**
     * Returns a map with "entries" and "nextLink". nextLink is null on the last page, and driveId
     * is copied into each entry so the caller can open a child without knowing its drive.
     */
    fun listFolder(email: String, driveId: String?, folderId : String?, nextLink: String? = null): Result {
      try {
        if (folderId == null) {
          return listDrives(email)
        }

        val path = if (folderId == "root") {
          "https://graph.microsoft.com/v1.0/drives/${driveId}/root/children"
        } else {
          "https://graph.microsoft.com/v1.0/drives/${driveId}/items/${folderId}/children"
        }
        // A nextLink from a previous page already holds the full Graph URL, so it replaces the
        // path built from driveId and folderId.
        val reqLink = nextLink ?: path

        val rsp1 = getAuthHeaders(email)
        if (!rsp1.isSuccess())  return rsp1
        val headers = (rsp1.data) as HashMap<String, Any>
        val rsp = request("GET", reqLink, null, headers, null)
        if (!rsp.isSuccess())  return rsp
        val response = (rsp.data) as HashMap<String, Any>
        val statusCode = getInt(response, "statusCode")
        if (statusCode != 200)  return Result.error("Error response.statusCode: $statusCode")
        val responseData = jsonObjectToMap(JSONObject(String(response["bytes"] as ByteArray)))
        // Each item is reduced to id, name, size, modified time and a folder flag. The flag is
        // true when the Graph item has a "folder" facet.
        val items = responseData["value"] as ArrayList<Any>

        val sorteditems = ArrayList<Any?>()
        for (item in items) {
          val drill = (item as HashMap<String, Any>)
          val driveItem: HashMap<String, Any?> = hashMapOf(
            "id" to drill["id"] as String,
            "name" to drill["name"] as String,
            "isFolder" to drill.containsKey("folder"),
            "modifiedTime" to drill["lastModifiedDateTime"],
            "size" to drill["size"],
            "driveId" to driveId,
          )
          sorteditems.add(driveItem)
        }
        return Result.successWithData(hashMapOf(
          "entries" to sorteditems,
          "nextLink" to responseData["@odata.nextLink"]
        ))
      } catch (e: Throwable) {
          return Result.fromThrowable(e)
      }
    }

    /**
     * Returns the thumbnails reply unchanged as a map. The "select" query parameter asks Graph for
     * only the medium size.
     */
    fun getThumbnails(email: String, driveId: String?, itemId: String?) : Result {
      try {
        val path = "https://graph.microsoft.com/v1.0/drives/${driveId}/items/${itemId}/thumbnails"

        val rsp1 = getAuthHeaders(email)
        if (!rsp1.isSuccess()) return rsp1
        val headers = (rsp1.data) as HashMap<String, Any>
        val rsp = request("GET", path, hashMapOf(
          "select" to "medium"
        ), headers, null)
        if (!rsp.isSuccess())  return rsp
        val response = (rsp.data) as HashMap<String, Any>
        val statusCode = getInt(response, "statusCode")
        if (statusCode != 200)  return Result.error("Error response.statusCode: $statusCode")

        val data = jsonObjectToMap(JSONObject(String(response["bytes"] as ByteArray)))
        return Result.successWithData(data)
      } catch(e: Throwable) {
          return Result.fromThrowable(e)
      }
    }

    /**
     * The whole file is read into memory with readBytes before the request is sent.
     */
    fun uploadFile(email: String, id: String?, folderId: String, metaData: HashMap<String, Any>, filePath: String) : Result {
      try {
        // The simple upload request sends the whole file in one PUT: new content for the item when
        // an id is given, otherwise a new file named metaData["name"] in folderId.
        val path = if (id != null) {
          "https://graph.microsoft.com/v1.0/me/drive/items/${id}/content"
        } else {
          "https://graph.microsoft.com/v1.0/me/drive/items/${folderId}:/${Uri.encode(metaData["name"] as String)}:/content"
        }

        val rsp1 = getAuthHeaders(email)
        if (!rsp1.isSuccess())  return rsp1
        val headers = (rsp1.data) as HashMap<String, Any>
        // The body is raw file bytes, so the content type is set to octet-stream.
        headers["Content-Type"] = "application/octet-stream"

        // 201 for a new file, 200 for new content of an existing one: the item as Graph answers it
        return sendJsonRequest("PUT", path, null, headers, File(filePath).readBytes())
      } catch(e: Throwable) {
        return Result.fromThrowable(e)
      }
    }

    /**
     * Posts a child with an empty "folder" facet, which Graph treats as a request to create a
     * folder.
     */
    fun createFolder(email: String, driveId: String, folderId: String, folderName: String): Result {
      try {
        val path = "https://graph.microsoft.com/v1.0/drives/${driveId}/items/${folderId}/children"

        val rsp1 = getAuthHeaders(email)
        if (!rsp1.isSuccess())  return rsp1
        val headers = (rsp1.data) as HashMap<String, Any>

        val data = hashMapOf<String, Any>(
          "name" to folderName,
          "folder" to HashMap<String, Any>(),
        )
        val contentData = mapToJsonBytes(data)
        headers["Content-Type"] = "application/json; charset=utf-8"

        val rsp = request("POST", path, null, headers, contentData)
        if (!rsp.isSuccess())  return rsp
        val response = (rsp.data) as HashMap<String, Any>
        val statusCode = getInt(response, "statusCode")
        // Both 200 and 201 are accepted. Any other status becomes an error, and the reply body is
        // discarded.
        if (statusCode != 200 && statusCode != 201) return Result.error("Error response.statusCode: $statusCode")

        val responseData        = jsonObjectToMap(JSONObject(String(response["bytes"] as ByteArray)))
        return Result.successWithData(responseData)
      } catch(e: Throwable) {
        return Result.fromThrowable(e)
      }
    }

   /**
    * Downloads through the item's pre-authenticated downloadUrl, so no Authorization header is
    * sent for the ranges. It returns "done" as a percentage together with the path where the bytes
    * currently are.
    */
   fun download(email: String, driveId: String, fileId: String, filePath: String, oneChunkOnly: Boolean): Result {
     try {
       val driveItemRsp = getItem(email, driveId, fileId)
       if (!driveItemRsp.isSuccess()) return driveItemRsp

       if (driveItemRsp.data == null) {
         return Result.error("Not found")
       }

       val driveItem = (driveItemRsp.data) as HashMap<String, Any>
       var lastModifiedDateTime = driveItem["lastModifiedDateTime"] as Date
       val downloadUrl = driveItem["@microsoft.graph.downloadUrl"] as String
       val tempOutFolder = getExternalFilesDir(Appl.appContext, "cache_content")
       // The cache file name joins fileId with the modified time in milliseconds. A changed remote
       // file therefore starts a new cache file instead of appending to stale bytes.
       val tempOutFilePath = File("${tempOutFolder}/${fileId}_${lastModifiedDateTime.time}")

       // Fetches 1 MiB ranges, appending them to the cache file until the last byte arrives.
       do {
         // The next range starts at the current length of the cache file. This is what lets a
         // later call resume after a oneChunkOnly return.
         var startByte = 0
         if (tempOutFilePath.exists()) {
           startByte = tempOutFilePath.length().toInt()
         }
         // Each range is 1 MiB. For example, startByte 1048576 requests bytes=1048576-2097151.
         val endByte = startByte + 1024 * 1024 - 1
         val headers = hashMapOf<String, Any>(
           "Range" to "bytes=${startByte}-${endByte}"
         )
        val rsp = request("GET", downloadUrl, null, headers)
        if (!rsp.isSuccess()) {
           return rsp
         }
         val response = (rsp.data) as HashMap<String, Any>
         val statusCode = getInt(response, "statusCode")
         if (statusCode != 200 && statusCode != 206) {
           val err = "Error response.statusCode: $statusCode"
           logError(err)
           return Result.error(err)
         }
         val respHeaders = response["headers"] as HashMap<String, String>
         // A header such as "bytes 0-1048575/3000000" gives filesize 3000000 and offset 1048575,
         // the index of the last byte received.
         val contentRange = respHeaders["content-range"]?.split("/")!!
         val filesize = contentRange[1].toInt()
         val offset = contentRange[0].split("-")[1].toInt()
         val data = response["bytes"] as ByteArray
         // The last byte has arrived when the offset plus one equals the file size. For example,
         // the range 2097152-2999999 of 3000000 bytes ends the loop.
         if (filesize == offset + 1) {
           // A file that fits in one range never touches the cache file and is written straight to
           // filePath.
           if (startByte == 0) {
             File(filePath).writeBytes(data)
             return Result.successWithData(hashMapOf("done" to 100, "path" to filePath))
           } else {
             tempOutFilePath.appendBytes(data)
             // The finished cache file is copied over any existing file at filePath and then
             // deleted.
             tempOutFilePath.copyTo(File(filePath), true)
             tempOutFilePath.delete()
             return Result.successWithData(hashMapOf("done" to 100, "path" to filePath))
           }
         }
         tempOutFilePath.appendBytes(data)
         // Uses Long arithmetic so the product cannot overflow. For the first range of 3000000
         // bytes, 1048576 * 100 / 3000000 gives 34.
         var percentage = ((offset + 1).toLong() * 100 / filesize).toInt()
         // Caps progress at 99 so that 100 appears only in the completion replies above.
         if (percentage == 100)  percentage = 99
         // The partial reply carries the cache file path rather than filePath, because filePath is
         // written only on completion.
         if (oneChunkOnly) {
           return Result.successWithData(hashMapOf("done" to percentage, "path" to tempOutFilePath.path))
         }
       } while (true)
     } catch (e: Throwable) {
       logException(e)
       return Result.fromThrowable(e)
     }
   }
  }
}
