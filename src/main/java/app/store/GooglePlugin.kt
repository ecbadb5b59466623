/*
 * Bridges Flutter method-channel calls to Google sign-in and to the Google Drive, People and
 * Photos Library REST APIs, for accounts kept in app settings. initialize binds each channel
 * method name to a small Ref object that forwards to the plugin method of the same name. Most
 * handlers read their arguments on the calling thread and hand the network work to io, which runs
 * it on the IO dispatcher and answers through rsltMain. Sign-in and scope requests start an
 * activity and park the channel Result in a pending field until onActivityResult picks it up; a
 * completed sign-in exchanges the server auth code for a refresh token in afterSignIn and stores
 * the account through registerAccount. Most REST calls go through api, which takes a bearer token
 * from getAccessToken (cached per acct id in tokenCache), and then through call, which turns
 * non-2xx statuses into errors.
 */
package app.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import prcj.common.Appl

/**
 * Channel handlers are held as Ref objects built at construction time, so initialize can register
 * them by name.
 */
class GooglePlugin : BasePlugin("GooglePlugin") {
    /**
     * Each Ref forwards to the plugin method with the same capitalised name; a Ref field gets a
     * channel name only through its registerMethod line in initialize.
     */
    val Get: GetRef = GetRef(this)
    val List: ListRef = ListRef(this)
    val CreateFolder: CreateFolderRef = CreateFolderRef(this)
    val Upload: UploadRef = UploadRef(this)
    val Download: DownloadRef = DownloadRef(this)
    val ContactList: ContactListRef = ContactListRef(this)
    val AlbumList: AlbumListRef = AlbumListRef(this)
    val SharedAlbumList: SharedAlbumListRef = SharedAlbumListRef(this)
    val GetAlbum: GetAlbumRef = GetAlbumRef(this)
    val GetContact: GetContactRef = GetContactRef(this)

    /**
     * These are registered under lower-case channel names; currentAccount maps to
     * LastSignedInAccount.
     */
    val signIn: SignInRef = SignInRef(this)
    val currentAccount: LastSignedInAccountRef = LastSignedInAccountRef(this)
    val getToken: GetTokenRef = GetTokenRef(this)
    val signOut: SignOutRef = SignOutRef(this)
    val clearAuthCache: ClearAuthCacheRef = ClearAuthCacheRef(this)
    val revokeAccess: RevokeAccessRef = RevokeAccessRef(this)
    val grantedScopes: GrantedScopesRef = GrantedScopesRef(this)
    val requestScope: RequestScopeRef = RequestScopeRef(this)
    val about: AboutRef = AboutRef(this)

    // Answers waiting for the sign-in screen (onActivityResult)
    private var pendingSignIn: MethodChannel.Result? = null
    /**
     * pendingScope and pendingScopeName are set together in RequestScope and cleared together in
     * onActivityResult, so the name is present whenever a scope answer is pending.
     */
    private var pendingScope: MethodChannel.Result? = null
    private var pendingScopeName: Scope? = null

    /**
     * The string given to registerMethod is the name the Dart side calls; the handler does not
     * have to share that name, as currentAccount shows.
     */
    override fun initialize() {
        registerMethod("Get", Get)
        registerMethod("List", List)
        registerMethod("CreateFolder", CreateFolder)
        registerMethod("Upload", Upload)
        registerMethod("Download", Download)
        registerMethod("ContactList", ContactList)
        registerMethod("GetContact", GetContact)
        registerMethod("AlbumList", AlbumList)
        registerMethod("SharedAlbumList", SharedAlbumList)
        registerMethod("GetAlbum", GetAlbum)
        registerMethod("signIn", signIn)
        registerMethod("currentAccount", currentAccount)
        registerMethod("getToken", getToken)
        registerMethod("signOut", signOut)
        registerMethod("clearAuthCache", clearAuthCache)
        registerMethod("revokeAccess", revokeAccess)
        registerMethod("grantedScopes", grantedScopes)
        registerMethod("requestScope", requestScope)
        registerMethod("about", about)
    }

    /**
     * A new client is built on every call. It asks for the email, the Drive, contacts and photos
     * scopes, and a server auth code for the web client id with forced refresh, which afterSignIn
     * redeems for a refresh token.
     */
    private fun signInClient(): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(SCOPE_DRIVE), Scope(SCOPE_CONTACTS), Scope(SCOPE_PHOTOS))
            .requestServerAuthCode(clientId(context), true)
            .build()
        return GoogleSignIn.getClient(context, options)
    }

    /** The account a call names by acct_id; without one, the first registered account. */
    private fun acctIdOf(call: MethodCall): Int =
        call.argument<Number>("acct_id")?.toInt() ?: AppUtils.getAcctId(AppHelper.getDatabase(context))

    /** Runs network work off the main thread and answers with its Result. */
    private fun io(result: MethodChannel.Result, work: () -> Result) {
        // Any Throwable from work, including a failed cast inside it, is logged and turned into an
        // error Result, so the channel call still gets exactly one answer.
        GlobalScope.launch(Dispatchers.IO) {
            val rslt = try {
                work()
            } catch (e: Throwable) {
                AppUtils.logException(e)
                Result.fromThrowable(e)
            }
            rsltMain(result, rslt)
        }
    }

    /**
     * Answers later, from onActivityResult with RC_SIGN_IN, rather than here.
     */
    fun SignIn(call: MethodCall, result: MethodChannel.Result) {
        val act = activity
        val intent = signInClient().signInIntent
        // A sign-in started while another is pending answers the earlier caller with an error
        // first, so no channel Result is left unanswered or answered twice.
        pendingSignIn?.let { rsltMain(it, Result.error("Sign in superseded")) }
        pendingSignIn = result
        act.startActivityForResult(intent, RC_SIGN_IN)
    }

    /**
     * Answers null data when no account is signed in, and otherwise a map whose photo_url is null
     * when the account has no photo.
     */
    fun LastSignedInAccount(call: MethodCall, result: MethodChannel.Result) {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        rsltMain(result, Result.successWithData(account?.let {
            hashMapOf<String, Any?>("email" to it.email, "display_name" to it.displayName, "id" to it.id,
                "photo_url" to it.photoUrl?.toString())
        }))
    }

    /**
     * The acct id is read here on the calling thread; getAccessToken may hit the token endpoint,
     * so it runs inside io.
     */
    fun GetToken(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        io(result) { getAccessToken(acctId) }
    }

    /**
     * Only the Play services sign-in is cleared. Stored accounts, refresh tokens and tokenCache
     * stay as they are, and success is answered whether or not the sign-out task succeeded.
     */
    fun SignOut(call: MethodCall, result: MethodChannel.Result) {
        signInClient().signOut().addOnCompleteListener { rsltMain(result, Result.success()) }
    }

    /**
     * Without acct_id, every cached access token is dropped; either way the next getAccessToken
     * fetches a fresh token from the stored refresh token.
     */
    fun ClearAuthCache(call: MethodCall, result: MethodChannel.Result) {
        val acctId = call.argument<Number>("acct_id")?.toInt()
        if (acctId == null) tokenCache.clear() else tokenCache.remove(acctId)
        rsltMain(result, Result.success())
    }

    /** Forgets the account (acct_id, else the signed-in account); the sign-in grant is revoked only for the signed-in one. */
    fun RevokeAccess(call: MethodCall, result: MethodChannel.Result) {
        // The acct id of the Play services account, or null when nobody is signed in or that email
        // is not stored in google_acct.
        val signedIn = GoogleSignIn.getLastSignedInAccount(context)?.email?.let { findAcctId(it) }
        val acctId = call.argument<Number>("acct_id")?.toInt() ?: signedIn
        // Example: signed in as acct 3 and called with acct_id 5, only account 5 is forgotten and
        // the sign-in grant is kept. Called without acct_id, acctId becomes 3, so the grant is
        // revoked and then 3 is forgotten.
        if (acctId != null && acctId != signedIn) return io(result) { forgetAccount(acctId) }
        // forgetAccount runs after the revoke task completes, whatever its outcome; with no acct
        // id at all, the revoke still runs and success is answered.
        signInClient().revokeAccess().addOnCompleteListener {
            io(result) { if (acctId == null) Result.success() else forgetAccount(acctId) }
        }
    }

    /**
     * Answers an empty list when nobody is signed in, and otherwise the scope URIs as strings.
     */
    fun GrantedScopes(call: MethodCall, result: MethodChannel.Result) {
        val scopes = GoogleSignIn.getLastSignedInAccount(context)?.grantedScopes ?: emptySet()
        rsltMain(result, Result.successWithData(ArrayList(scopes.map { it.scopeUri })))
    }

    fun RequestScope(call: MethodCall, result: MethodChannel.Result) {
        // A missing scope argument throws here on the calling thread, outside io's catch.
        val scope = Scope(call.argument<String>("scope")!!)
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null) {
            rsltMain(result, Result.error("Not signed in"))
        } else if (GoogleSignIn.hasPermissions(account, scope)) {
            rsltMain(result, Result.successWithData(true))
        } else {
            val act = activity
            // A newer request supersedes a pending one, and the earlier caller is answered false.
            pendingScope?.let { rsltMain(it, Result.successWithData(false)) }
            pendingScope = result
            pendingScopeName = scope
            GoogleSignIn.requestPermissions(act, RC_SCOPE, account, scope)
        }
    }

    /**
     * Returns false for request codes not started here, marking them unhandled. Both codes of this
     * plugin return true, even when no Result is waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            RC_SIGN_IN -> {
                // With nothing pending there is no one to answer, but the result is still claimed.
                val pending = pendingSignIn ?: return true
                pendingSignIn = null
                // A result other than RESULT_OK and a failed task both end as a null account,
                // answered "Sign in cancelled".
                val task = if (resultCode == Activity.RESULT_OK) GoogleSignIn.getSignedInAccountFromIntent(data) else null
                val account: GoogleSignInAccount? = if (task != null && task.isSuccessful) task.result else null
                if (account == null) {
                    rsltMain(pending, Result.error("Sign in cancelled"))
                } else {
                    // afterSignIn answers through the result field
                    this.result = pending
                    // afterSignIn runs asynchronously, so onActivityResult returns before the
                    // caller is answered.
                    afterSignIn(account)
                }
            }
            RC_SCOPE -> {
                val pending = pendingScope ?: return true
                // The name is read before the fields are cleared, because the check below needs
                // it.
                val scope = pendingScopeName!!
                pendingScope = null
                pendingScopeName = null
                val task = if (resultCode == Activity.RESULT_OK) GoogleSignIn.getSignedInAccountFromIntent(data) else null
                // Every failure path (cancelled, failed task, scope still missing) answers false
                // rather than an error.
                val granted = task != null && task.isSuccessful && GoogleSignIn.hasPermissions(task.result, scope)
                rsltMain(pending, Result.successWithData(granted))
            }
            else -> return false
        }
        return true
    }

    fun About(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        // fields limits the about resource to the user and storageQuota parts.
        io(result) { api(acctId, "GET", "$DRIVE_URL/about", query("fields" to "user,storageQuota")) }
    }

    fun Get(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val fileId = call.argument<String>("file_id")!!
        io(result) { driveApi.getFile(acctId, fileId) }
    }

    fun List(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        // Drive accepts "root" as the id of the user's top-level folder.
        val folderId = call.argument<String>("folder_id") ?: "root"
        val pageToken = call.argument<String>("page_token")
        io(result) { driveApi.listFolder(acctId, folderId, pageToken) }
    }

    fun CreateFolder(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val folderId = call.argument<String>("folder_id") ?: "root"
        val folderName = call.argument<String>("folder_name")!!
        io(result) { driveApi.createFolder(acctId, folderId, folderName) }
    }

    fun Upload(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        // With no id a new file is created in folder_id; with an id that file is replaced and
        // folder_id is not used.
        val id = call.argument<String>("id")
        val folderId = call.argument<String>("folder_id")
        val metaData = call.argument<HashMap<String, Any>>("meta_data")
        val filePath = call.argument<String>("file_path")!!
        io(result) { driveApi.uploadFile(acctId, id, folderId, metaData, filePath) }
    }

    fun Download(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val fileId = call.argument<String>("file_id")!!
        val filePath = call.argument<String>("file_path")!!
        // When one_chunk_only is false, a single call loops until the whole file is at file_path.
        val oneChunkOnly = call.argument<Boolean>("one_chunk_only") ?: false
        io(result) { driveApi.downloadFile(acctId, fileId, filePath, oneChunkOnly) }
    }

    fun ContactList(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val pageToken = call.argument<String>("page_token")
        io(result) {
            // Asks for 100 connections per page; query drops pageToken when it is null, so the
            // first call has no token.
            api(acctId, "GET", "$PEOPLE_URL/people/me/connections",
                query("personFields" to PERSON_FIELDS, "pageSize" to 100, "pageToken" to pageToken))
        }
    }

    fun GetContact(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val resourceName = call.argument<String>("resource_name")!!
        // resourceName goes into the path without enc, so a slash inside it stays a path
        // separator.
        io(result) { api(acctId, "GET", "$PEOPLE_URL/$resourceName", query("personFields" to PERSON_FIELDS)) }
    }

    fun AlbumList(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val pageToken = call.argument<String>("page_token")
        // Albums come 50 per page, and the next page is fetched with the answer's page token.
        io(result) { api(acctId, "GET", "$PHOTOS_URL/albums", query("pageSize" to 50, "pageToken" to pageToken)) }
    }

    fun SharedAlbumList(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val pageToken = call.argument<String>("page_token")
        io(result) { api(acctId, "GET", "$PHOTOS_URL/sharedAlbums", query("pageSize" to 50, "pageToken" to pageToken)) }
    }

    fun GetAlbum(call: MethodCall, result: MethodChannel.Result) {
        val acctId = acctIdOf(call)
        val albumId = call.argument<String>("album_id")!!
        // The album id is encoded because it becomes one path segment.
        io(result) { api(acctId, "GET", "$PHOTOS_URL/albums/${enc(albumId)}") }
    }

    /**
     * Each Ref implements the two-argument function type, so it can be registered as a handler; it
     * holds the plugin and forwards invoke to one method.
     */
    class GetContactRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.GetContact(call, result)
    }

    class SignInRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.SignIn(call, result)
    }

    class LastSignedInAccountRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.LastSignedInAccount(call, result)
    }

    class GetTokenRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.GetToken(call, result)
    }

    class SignOutRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.SignOut(call, result)
    }

    class ClearAuthCacheRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.ClearAuthCache(call, result)
    }

    class RevokeAccessRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.RevokeAccess(call, result)
    }

    class GrantedScopesRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.GrantedScopes(call, result)
    }

    class RequestScopeRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.RequestScope(call, result)
    }

    class AboutRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.About(call, result)
    }

    class GetRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.Get(call, result)
    }

    class ListRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.List(call, result)
    }

    class CreateFolderRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.CreateFolder(call, result)
    }

    class UploadRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.Upload(call, result)
    }

    class DownloadRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.Download(call, result)
    }

    class ContactListRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.ContactList(call, result)
    }

    class AlbumListRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.AlbumList(call, result)
    }

    class SharedAlbumListRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.SharedAlbumList(call, result)
    }

    class GetAlbumRef(val receiver: GooglePlugin) : (MethodCall, MethodChannel.Result) -> Unit {
        override fun invoke(call: MethodCall, result: MethodChannel.Result) = receiver.GetAlbum(call, result)
    }

    /**
     * Runs on its own IO coroutine and answers the sign-in through the result field set in
     * onActivityResult; the account is registered even when the token exchange fails, just without
     * a new refresh token.
     */
    private fun afterSignIn(account: GoogleSignInAccount) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Without a server auth code there is nothing to redeem; complete stays false and
                // storeAccount keeps any refresh token already stored for this email.
                var complete = account.serverAuthCode != null
                var refreshToken: String? = null
                if (complete) {
                    // Exchange the server auth code for a refresh token
                    val code = account.serverAuthCode!!

                    var headers = hashMapOf<String, Any>("Content-Type" to "application/x-www-form-urlencoded")
                    // The same resource lookup that clientId(context) does.
                    val clientIdIdentifier = context.resources.getIdentifier(
                        "default_web_client_id", "string", context.packageName
                    )
                    val clientId = context.getString(clientIdIdentifier)

                    // An authorization_code grant, sent form-encoded to TOKEN_URL.
                    val params = hashMapOf<String, Any>(
                        "client_id" to clientId,
                        "client_secret" to clientSecret,
                        "code" to code,
                        "grant_type" to "authorization_code",
                        "redirect_uri" to redirectUri)

                    val body: ByteArray = AppUtils.mapToUrlQuery(params).toByteArray()

                    // Execute the request
                    val response = AppUtils.request("POST", TOKEN_URL, null, headers, body).data as HashMap<String, Any>
                    // A non-200 status only logs; refreshToken stays null and registration still
                    // goes ahead.
                    var statusCode = AppUtils.getInt(response, "statusCode")
                    if (statusCode != 200) {
                        AppUtils.logError("processServerAuthCode Error response.statusCode: $statusCode")
                        complete = false
                    }
                    if (complete && response["bytes"] == null) {
                        AppUtils.logError("processServerAuthCode Error empty body")
                        complete = false
                    }
                    if (complete) {
                        val json = String(response["bytes"] as ByteArray)
                        val res = AppUtils.jsonObjectToMap(JSONObject(json))
                        // A reply without refresh_token leaves it null, and storeAccount then
                        // falls back to the stored token.
                        refreshToken = res["refresh_token"] as String?
                        if (refreshToken == null) {
                            AppUtils.logError("processServerAuthCode Error refreshToken null")
                            AppUtils.logError(json)
                        }
                    }
                }

                // The answer carries acct_id, email, display_name and photo_url, without the
                // refresh token.
                val result = registerAccount(account, refreshToken)
                rsltMain(this@GooglePlugin.result, result)
            } catch (e: Throwable) {
                // The exchange itself failing (no answer, a reply that is not JSON) answers the
                // sign-in with the error
                AppUtils.logException(e)
                rsltMain(this@GooglePlugin.result, Result.fromThrowable(e))
            }
        }
    }


    /** Drive REST v3 calls (PhotoShareDownloader downloads through driveApi.downloadFile). */
    object DriveApi {
        /**
         * Drive marks folders with this MIME type; listFolder maps it to isFolder and createFolder
         * sets it.
         */
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        /**
         * getFile, listFolder, createFolder and uploadFile all ask for these fields, so their file
         * maps share one shape.
         */
        private const val FILE_FIELDS = "id,name,mimeType,modifiedTime,size,parents"
        /**
         * 1 MiB, so a request from byte 0 asks for bytes=0-1048575.
         */
        private const val CHUNK_SIZE = 1024 * 1024L

        /**
         * Answers Drive's file map as it comes back, without the reshaping listFolder does.
         */
        fun getFile(acctId: Int, fileId: String): Result =
            api(acctId, "GET", "$DRIVE_URL/files/${enc(fileId)}", query("fields" to FILE_FIELDS))

        /** Answers {entries: [{id, name, isFolder, modifiedTime, size}], nextPageToken}. */
        fun listFolder(acctId: Int, folderId: String, pageToken: String?): Result {
            // q selects the children of folderId that are not in the trash; fields trims the reply
            // to the page token and FILE_FIELDS for each file.
            val rsp = api(acctId, "GET", "$DRIVE_URL/files", query(
                "q" to "'$folderId' in parents and trashed = false",
                "fields" to "nextPageToken,files($FILE_FIELDS)",
                "pageSize" to 100,
                "pageToken" to pageToken))
            // Token and HTTP errors pass through to the caller unchanged.
            if (!rsp.isSuccess()) return rsp
            val data = rsp.data as HashMap<String, Any>
            val entries = ArrayList<Any?>()
            // A page without a files key gives an empty entries list.
            for (item in data["files"] as ArrayList<*>? ?: ArrayList<Any>()) {
                val file = item as HashMap<String, Any>
                entries.add(hashMapOf<String, Any?>(
                    "id" to file["id"],
                    "name" to file["name"],
                    "isFolder" to (file["mimeType"] == FOLDER_MIME),
                    "modifiedTime" to file["modifiedTime"],
                    "size" to sizeOf(file)))
            }
            // nextPageToken is null on the last page.
            return Result.successWithData(hashMapOf("entries" to entries, "nextPageToken" to data["nextPageToken"]))
        }

        fun createFolder(acctId: Int, folderId: String, folderName: String): Result {
            // The new folder's parent is folderId; api adds the JSON Content-Type because a body
            // is given.
            val meta = hashMapOf<String, Any>("name" to folderName, "mimeType" to FOLDER_MIME, "parents" to arrayListOf<Any?>(folderId))
            return api(acctId, "POST", "$DRIVE_URL/files", query("fields" to FILE_FIELDS), null, AppUtils.mapToJsonBytes(meta))
        }

        /** Multipart upload: a new file in folderId, or with id, that file's content (and metadata) replaced. */
        fun uploadFile(acctId: Int, id: String?, folderId: String?, metaData: HashMap<String, Any>?, filePath: String): Result {
            val file = File(filePath)
            val meta = HashMap<String, Any>()
            // Null values from the channel map are dropped before the metadata is serialised.
            metaData?.forEach { (k, v) -> if (v != null) meta[k] = v }
            // Only a new file gets a default name (the local file name) and a parent; an update
            // changes only the metadata the caller passed.
            if (id == null) {
                if (!meta.containsKey("name")) meta["name"] = file.name
                meta["parents"] = arrayListOf<Any?>(folderId ?: "root")
            }
            // The content type comes from mimeType in the metadata, else from the file extension,
            // else application/octet-stream.
            val mimeType = meta["mimeType"] as String? ?: AppUtils.getMimeType(file.name) ?: "application/octet-stream"
            // A random boundary keeps the delimiter from turning up inside the JSON or the file
            // bytes.
            val boundary = "part_" + AppUtils.randomUuid()
            val body = ByteArrayOutputStream()
            // multipart/related layout: a JSON metadata part, then the content part, then the
            // closing boundary ending in "--".
            body.write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n".toByteArray())
            body.write(AppUtils.mapToJsonBytes(meta))
            body.write("\r\n--$boundary\r\nContent-Type: $mimeType\r\n\r\n".toByteArray())
            // The whole file is read into memory and sent in one request.
            body.write(file.readBytes())
            body.write("\r\n--$boundary--\r\n".toByteArray())
            val headers = hashMapOf<String, Any>("Content-Type" to "multipart/related; boundary=$boundary")
            // HttpURLConnection has no PATCH: Google's APIs take POST with the override header
            if (id != null) headers["X-HTTP-Method-Override"] = "PATCH"
            // A new file is posted to the collection URL; an update goes to the file's own URL.
            val url = if (id == null) UPLOAD_URL else "$UPLOAD_URL/${enc(id)}"
            return api(acctId, "POST", url, query("uploadType" to "multipart", "fields" to FILE_FIELDS), headers, body.toByteArray())
        }

        /**
         * Fetches 1 MiB ranges into a cache file named by the file id and modification time, resuming
         * from its length; done is 100 only when the whole file is at path (then path is answered),
         * else the percentage so far with the cache file's path (one chunk per call when oneChunkOnly).
         */
        fun downloadFile(acctId: Int, fileId: String, path: String, oneChunkOnly: Boolean): Result {
            try {
                // The size and modifiedTime are needed before any content is fetched, to size the
                // ranges and name the cache file.
                val metaRsp = api(acctId, "GET", "$DRIVE_URL/files/${enc(fileId)}", query("fields" to "id,name,size,modifiedTime"))
                if (!metaRsp.isSuccess()) return metaRsp
                val meta = metaRsp.data as HashMap<String, Any>
                // Entries without a size, such as folders, answer an error instead of a download.
                val total = sizeOf(meta) ?: return Result.error("No content to download: $fileId")
                val modified = meta["modifiedTime"] as Date?
                val cacheFolder = AppUtils.getExternalFilesDir(Appl.appContext, "cache_content")
                // The cache file name joins the file id with modifiedTime in ms, or 0 when there
                // is none. A file changed on Drive gets a new name, so old partial bytes are not
                // resumed.
                val tempFile = File(cacheFolder, "${fileId}_${modified?.time ?: 0}")
                val target = File(path)
                target.parentFile?.mkdirs()
                while (true) {
                    // Resumes from the cache file's length: 2097152 bytes already cached means the
                    // next range starts at byte 2097152.
                    val startByte = if (tempFile.exists()) tempFile.length() else 0L
                    // A total of 0 writes an empty target; a complete cache file from an earlier
                    // call is copied over the target.
                    if (startByte >= total) {
                        // an empty file, or a cache file already complete
                        if (startByte == 0L) target.writeBytes(ByteArray(0)) else tempFile.copyTo(target, true)
                        tempFile.delete()
                        return downloaded(100, path)
                    }
                    // Asked for each chunk; tokenCache makes repeat calls cheap until the token is
                    // near expiry.
                    val token = getAccessToken(acctId)
                    if (!token.isSuccess()) return token
                    val headers = hashMapOf<String, Any>(
                        "Authorization" to "Bearer ${token.data}",
                        "Range" to "bytes=$startByte-${startByte + CHUNK_SIZE - 1}")
                    // AppUtils.request is called directly rather than call, because the answer is
                    // raw content, not JSON.
                    val rsp = AppUtils.request("GET", "$DRIVE_URL/files/${enc(fileId)}", query("alt" to "media"), headers)
                    if (!rsp.isSuccess()) return rsp
                    val response = rsp.data as HashMap<String, Any>
                    val statusCode = AppUtils.getInt(response, "statusCode")
                    if (statusCode != 200 && statusCode != 206) {
                        val err = "Error response.statusCode: $statusCode"
                        AppUtils.logError(err)
                        return Result.error(err)
                    }
                    val data = response["bytes"] as ByteArray? ?: ByteArray(0)
                    // A 200 means the server sent the whole content instead of the range, so it
                    // becomes the target at once.
                    if (statusCode == 200) {
                        // the whole content in one answer
                        target.writeBytes(data)
                        tempFile.delete()
                        return downloaded(100, path)
                    }
                    // "bytes 0-1048575/2621440": the last byte sent and the total size
                    val contentRange = (response["headers"] as HashMap<String, Any>)["content-range"] as String?
                        ?: return Result.error("No content-range in the answer")
                    // For "bytes 1048576-2097151/2621440", fileSize is 2621440 and offset is
                    // 2097151.
                    val fileSize = contentRange.substringAfter('/').trim().toLong()
                    val offset = contentRange.substringBefore('/').substringAfter('-').trim().toLong()
                    // The last chunk, for example "bytes 2097152-2621439/2621440", gives offset +
                    // 1 = 2621440, which is not below fileSize, so the file is finished.
                    if (offset + 1 >= fileSize) {
                        // A file that fits in the first chunk is written straight to the target
                        // without a cache file.
                        if (startByte == 0L) {
                            target.writeBytes(data)
                        } else {
                            tempFile.appendBytes(data)
                            tempFile.copyTo(target, true)
                        }
                        tempFile.delete()
                        return downloaded(100, path)
                    }
                    tempFile.appendBytes(data)
                    // held below 100 until the file is complete at path
                    val percentage = minOf(((offset + 1) * 100 / fileSize).toInt(), 99)
                    // The next call resumes from the cache file's new length; without oneChunkOnly
                    // the loop asks for the next range.
                    if (oneChunkOnly) return downloaded(percentage, tempFile.path)
                }
            } catch (e: Throwable) {
                AppUtils.logException(e)
                return Result.fromThrowable(e)
            }
        }

        /**
         * The answer the Dart side polls: done is the percentage, and path is the target when done
         * is 100, otherwise the cache file.
         */
        private fun downloaded(done: Int, path: String): Result =
            Result.successWithData(hashMapOf<String, Any>("done" to done, "path" to path))

        /** Drive sends size as a decimal string; folders have none. */
        private fun sizeOf(file: HashMap<String, Any>): Long? = when (val size = file["size"]) {
            is Number -> size.toLong()
            is String -> size.toLongOrNull()
            else -> null
        }
    }

    companion object {
        // The client id is the string resource default_web_client_id (see afterSignIn and clientId)
        const val clientSecret = "GOOGLE_CLIENT_SECRET"
        // Server auth codes from Play services are redeemed with an empty redirect URI
        const val redirectUri = ""

        /**
         * Distinct request codes let onActivityResult tell a sign-in apart from a scope request.
         */
        const val RC_SIGN_IN = 0x6701
        const val RC_SCOPE = 0x6702
        /**
         * Full Drive access, plus read-only contacts and photos; signInClient requests all three
         * at sign-in.
         */
        const val SCOPE_DRIVE = "https://www.googleapis.com/auth/drive"
        const val SCOPE_CONTACTS = "https://www.googleapis.com/auth/contacts.readonly"
        const val SCOPE_PHOTOS = "https://www.googleapis.com/auth/photoslibrary.readonly"
        private const val TOKEN_URL = "https://oauth2.googleapis.com/token"
        private const val REVOKE_URL = "https://oauth2.googleapis.com/revoke"
        private const val DRIVE_URL = "https://www.googleapis.com/drive/v3"
        private const val UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files"
        private const val PEOPLE_URL = "https://people.googleapis.com/v1"
        private const val PHOTOS_URL = "https://photoslibrary.googleapis.com/v1"
        private const val PERSON_FIELDS = "names,emailAddresses,phoneNumbers,photos"

        /**
         * Lets callers outside this class reach the Drive calls as GooglePlugin.driveApi.
         */
        val driveApi = DriveApi

        /** acct id -> (access token, time in ms until which it is used) */
        private val tokenCache = ConcurrentHashMap<Int, Pair<String, Long>>()

        /**
         * The resource is looked up by name at runtime; getIdentifier returns 0 when it is
         * missing, and getString(0) then throws.
         */
        fun clientId(context: Context): String =
            context.getString(context.resources.getIdentifier("default_web_client_id", "string", context.packageName))

        private fun database(): Database = AppHelper.getDatabase(Appl.appContext)

        /**
         * URLEncoder form-encodes the value, so a '/' in an id becomes %2F and stays inside one
         * path segment.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** A query map without the null values. */
        private fun query(vararg pairs: Pair<String, Any?>): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            // Example: query("pageSize" to 50, "pageToken" to null) gives {pageSize=50}, so
            // optional parameters simply drop out.
            for ((k, v) in pairs) if (v != null) map[k] = v
            return map
        }

        /** The stored account: {email, display_name, photo_url, refresh_token}. */
        fun getAccount(acctId: Int): HashMap<String, Any>? =
            database().settings().getMap("google_acct")?.get(acctId.toString()) as HashMap<String, Any>?

        fun findAcctId(email: String): Int? =
            database().settings().getMap("google_acct")?.entries
                ?.firstOrNull { (it.value as? Map<*, *>)?.get("email") == email }?.key?.toIntOrNull()

        /**
         * Keeps the account in settings google_acct under its acct id (the same email keeps its id, and
         * its refresh token when none is given), adds the id to acct_ids and answers
         * {acct_id, email, display_name, photo_url}.
         */
        @Synchronized
        fun registerAccount(account: GoogleSignInAccount, refreshToken: String?): Result = try {
            // Any failure while reading or writing settings becomes an error Result instead of
            // escaping to the coroutine.
            storeAccount(account, refreshToken)
        } catch (e: Throwable) {
            AppUtils.logException(e)
            Result.fromThrowable(e)
        }

        private fun storeAccount(account: GoogleSignInAccount, refreshToken: String?): Result {
            // An account without an email cannot be matched to a stored record, so it is refused.
            val email = account.email ?: return Result.error("The account has no email")
            val db = database()
            val accounts = db.settings().getMap("google_acct") ?: HashMap()
            // The same email keeps its acct id across sign-ins; only an unknown email gets a new
            // row id.
            val known = findAcctId(email)
            val acctId = known ?: AppUtils.makeRowId(db, "acct")
            // A null refreshToken falls back to the one already stored under this id, so signing
            // in again without a new code keeps access working.
            val token = refreshToken ?: (accounts[acctId.toString()] as? Map<*, *>)?.get("refresh_token")
            val record = HashMap<String, Any>()
            record["email"] = email
            account.displayName?.let { record["display_name"] = it }
            account.photoUrl?.let { record["photo_url"] = it.toString() }
            token?.let { record["refresh_token"] = it }
            // The new record replaces the old one whole; a display name or photo that is now
            // absent is dropped.
            accounts[acctId.toString()] = record
            db.settings().putMap("google_acct", accounts)
            // acct_ids is written back only when the id is new, so a repeated sign-in does not add
            // a duplicate.
            val ids = AppUtils.getAcctIds(db) ?: ArrayList()
            if (ids.none { (it as Number).toInt() == acctId }) {
                ids.add(acctId)
                db.put("settings", "acct_ids", ids)
            }
            // The cached access token belongs to the old refresh token, so the next getAccessToken
            // fetches a new one.
            tokenCache.remove(acctId)
            // The channel answer is a copy without refresh_token, so the token stays in settings.
            val answer = HashMap<String, Any>(record)
            answer.remove("refresh_token")
            answer["acct_id"] = acctId
            return Result.successWithData(answer)
        }

        /** Revokes the stored refresh token and drops the account from google_acct, acct_ids and the token cache. */
        @Synchronized
        fun forgetAccount(acctId: Int): Result {
            val db = database()
            val accounts = db.settings().getMap("google_acct") ?: HashMap()
            // An unknown acct id gives a null account; the rest still runs and answers success.
            val account = accounts.remove(acctId.toString()) as Map<*, *>?
            val refreshToken = account?.get("refresh_token") as String?
            if (refreshToken != null) {
                // The account is forgotten even when Google no longer knows the token
                call("POST", REVOKE_URL, null, hashMapOf<String, Any>("Content-Type" to "application/x-www-form-urlencoded"),
                    AppUtils.mapToUrlQuery(hashMapOf<String, Any>("token" to refreshToken)).toByteArray())
            }
            // google_acct is saved without the account, whether or not the revoke call above
            // succeeded.
            db.settings().putMap("google_acct", accounts)
            val ids = AppUtils.getAcctIds(db) ?: ArrayList()
            // removeAll reports whether anything was removed, so acct_ids is rewritten only when
            // it changed.
            if (ids.removeAll { (it as Number).toInt() == acctId }) db.put("settings", "acct_ids", ids)
            // The current acct id is set to 0 whichever account was forgotten.
            AppUtils.setAcctId(0)
            tokenCache.remove(acctId)
            return Result.success()
        }

        /** An access token from the account's refresh token, cached until shortly before it expires (at most 30 minutes). */
        fun getAccessToken(acctId: Int): Result {
            val cached = tokenCache[acctId]
            // A cached token is used until its stored deadline; after that it is refreshed.
            if (cached != null && System.currentTimeMillis() < cached.second) return Result.successWithData(cached.first)
            // An account with no record or no refresh token answers an error before any network
            // call.
            val account = getAccount(acctId) ?: return Result.error("Google account $acctId not found")
            val refreshToken = account["refresh_token"] as String? ?: return Result.error("No refresh token for account $acctId")
            val form = hashMapOf<String, Any>(
                "client_id" to clientId(Appl.appContext),
                "client_secret" to clientSecret,
                "refresh_token" to refreshToken,
                "grant_type" to "refresh_token")
            val rsp = call("POST", TOKEN_URL, null, hashMapOf<String, Any>("Content-Type" to "application/x-www-form-urlencoded"),
                AppUtils.mapToUrlQuery(form).toByteArray())
            if (!rsp.isSuccess()) return rsp
            val data = rsp.data as HashMap<String, Any>
            val accessToken = data["access_token"] as String? ?: return Result.error("Access Token not found")
            // When the reply has no expires_in, 3600 seconds is assumed.
            val expiresIn = (data["expires_in"] as Number?)?.toLong() ?: 3600L
            // Example: expires_in 3600 gives min(3540, 1800) = 1800 s, so 30 minutes; expires_in
            // 600 gives 540 s. A value under 60 makes the deadline already past, so the next call
            // refreshes again.
            tokenCache[acctId] = Pair(accessToken, System.currentTimeMillis() + minOf(expiresIn - 60, 30 * 60L) * 1000)
            return Result.successWithData(accessToken)
        }

        /** An API call with the account's bearer token; the JSON answer as a map. */
        private fun api(acctId: Int, method: String, url: String, query: HashMap<String, Any>? = null,
                        headers: HashMap<String, Any>? = null, body: ByteArray? = null): Result {
            val token = getAccessToken(acctId)
            if (!token.isSuccess()) return token
            // A caller's header map is used as is and gets the Authorization header added to it.
            val allHeaders = headers ?: HashMap()
            allHeaders["Authorization"] = "Bearer ${token.data}"
            // A body without a Content-Type is sent as JSON; the multipart header from uploadFile
            // is left alone.
            if (body != null && !allHeaders.containsKey("Content-Type")) allHeaders["Content-Type"] = "application/json; charset=utf-8"
            return call(method, url, query, allHeaders, body)
        }

        /** A request whose 2xx JSON answer becomes a map (empty for no body); other statuses are errors. */
        private fun call(method: String, url: String, query: HashMap<String, Any>?, headers: HashMap<String, Any>?, body: ByteArray?): Result {
            val rsp = AppUtils.request(method, url, query, headers, body)
            // A transport failure from AppUtils.request passes through as it is.
            if (!rsp.isSuccess()) return rsp
            val response = rsp.data as HashMap<String, Any>
            val statusCode = AppUtils.getInt(response, "statusCode")
            val bytes = response["bytes"] as ByteArray?
            if (statusCode !in 200..299) {
                var err = "Error response.statusCode: $statusCode"
                if (bytes != null) err += " " + String(bytes)
                AppUtils.logError(err)
                return Result.error(err)
            }
            // AppUtils.responseToMap turns the 2xx reply into the map the handlers answer with.
            return Result.successWithData(AppUtils.responseToMap(response))
        }
    }
}
