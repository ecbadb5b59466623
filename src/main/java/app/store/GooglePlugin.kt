package app.store

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Exposes each method-channel handler as a callable object, so a dispatcher can map a method name
 * to a handler that takes the MethodCall and Result.
 */
class GooglePlugin {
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

    val signIn: SignInRef = SignInRef(this)
    val currentAccount: LastSignedInAccountRef = LastSignedInAccountRef(this)
    val getToken: GetTokenRef = GetTokenRef(this)
    val signOut: SignOutRef = SignOutRef(this)
    val clearAuthCache: ClearAuthCacheRef = ClearAuthCacheRef(this)
    val revokeAccess: RevokeAccessRef = RevokeAccessRef(this)
    val grantedScopes: GrantedScopesRef = GrantedScopesRef(this)
    val requestScope: RequestScopeRef = RequestScopeRef(this)
    val about: AboutRef = AboutRef(this)

    /**
     * Each *Ref wrapper only forwards invoke to the matching method on the receiving GooglePlugin.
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
     * After a Google sign-in, trades the server auth code for a refresh token, then registers the
     * account and reports the result.
     */
    private fun afterSignIn(account: GoogleSignInAccount) {
        // Runs on the IO dispatcher because the token exchange below does a blocking network call;
        // the caller returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The code exchange runs only when the account carries a server auth code;
                // otherwise refreshToken stays null and registration goes ahead at once.
                var complete = account.serverAuthCode != null
                var refreshToken: String? = null
                if (complete) {
                    // Exchange the server auth code for a refresh token
                    val code = account.serverAuthCode!!

                    var baseUrl: String = "https://oauth2.googleapis.com"
                    var path: String = "/token"
                    var method: String = "POST"
                    var headers = hashMapOf("Content-Type" to "application/x-www-form-urlencoded")
                    // The client id is looked up by resource name at run time, so the string
                    // resource default_web_client_id has to be present in the app's resources for
                    // getString to succeed.
                    val clientIdIdentifier = context.resources.getIdentifier(
                        "default_web_client_id", "string", context.packageName
                    )
                    val clientId = context.getString(clientIdIdentifier)

                    // A form-encoded authorization_code grant: client_id and client_secret
                    // identify the app, and code is the one-time server auth code from the sign-in
                    // account.
                    val params = hashMapOf(
                        "client_id" to clientId,
                        "client_secret" to clientSecret,
                        "code" to code,
                        "grant_type" to "authorization_code",
                        "redirect_uri" to redirectUri)

                    // The form map is sent URL-query encoded, matching the Content-Type header set
                    // above.
                    val body: ByteArray = AppUtils.mapToUrlQuery(params).toByteArray()

                    // Execute the request
                    val response = AppUtils.executeRequest(method, baseUrl + path, null, headers, body).data as HashMap<String, Any>
                    // The token request counts as successful only on status 200; any other status
                    // skips body parsing.
                    var statusCode = AppUtils.getInt(response, "statusCode")
                    if (statusCode != 200) {
                        AppUtils.logError("processServerAuthCode Error response.statusCode: $statusCode")
                        complete = false
                    }
                    // Checked only when the status was 200, so a failed status logs one error, not
                    // two.
                    if (complete && response["bytes"] == null) {
                        AppUtils.logError("processServerAuthCode Error empty body")
                        complete = false
                    }
                    if (complete) {
                        val json = String(response["bytes"] as ByteArray)
                        val res = AppUtils.jsonToMap(JSONObject(json))
                        // A 200 reply can still lack refresh_token, so this cast may yield null;
                        // that case is logged with the raw body and then registered like a failed
                        // exchange.
                        refreshToken = res["refresh_token"] as String?
                        if (refreshToken == null) {
                            AppUtils.logError("processServerAuthCode Error refreshToken null")
                            AppUtils.logError(json)
                        }
                    }
                }

                // Runs on every path, including a missing auth code, a non-200 reply, an empty
                // body or a reply without refresh_token, so the account is still registered, with
                // a null refresh token.
                val result = registerAccount(account, refreshToken)
                rsltMain(getResult(), result)
            } catch (e: Throwable) {
                AppUtils.logException(e)
            }
        }
    }

}
