// Plain stand-in for Google Sign-In (play-services-auth), a sign-in service not rebuilt here.
// The sign-in screen is whoever answers the sign-in intent (a test, the README's example): the
// result Intent carries the picked account as extras "email", "display_name", "id", "photo_url" and
// "scopes" (a string array list of granted scope URIs). The account built from it gets a fresh
// server auth code, recorded in GoogleSignIn.issuedCodes so the token endpoint stand-in can redeem it.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    /** Server auth code -> email. Kept in the System properties so that every class loader of this JVM shares it. */
    @Suppress("UNCHECKED_CAST")
    val issuedCodes: MutableMap<String, String>
        get() = System.getProperties().computeIfAbsent("standin.google.issuedCodes") {
            ConcurrentHashMap<String, String>()
        } as MutableMap<String, String>

    @Volatile
    private var lastAccount: GoogleSignInAccount? = null

    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    /**
     * Kept only in memory in this stub, while Play services remembers the signed-in account across
     * launches.
     */
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email") ?: return Task(null, Exception("Sign in cancelled"))
        val code = "4/" + UUID.randomUUID().toString().replace("-", "")
        issuedCodes[code] = email
        val scopes = (data.getStringArrayListExtra("scopes") ?: ArrayList()).map { Scope(it) }.toSet()
        val account = GoogleSignInAccount(email, data.getStringExtra("display_name"), data.getStringExtra("id"),
            data.getStringExtra("photo_url")?.let { Uri.parse(it) }, code, scopes)
        lastAccount = account
        return Task(account)
    }

    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    /** Asks for more scopes: the intent holds the account and the scopes it would then have. */
    fun requestPermissions(activity: Activity, requestCode: Int, account: GoogleSignInAccount?, vararg scopes: Scope) {
        val all = (account?.grantedScopes ?: emptySet()) + scopes
        val intent = Intent(ACTION_SIGN_IN).putStringArrayListExtra("scopes", ArrayList(all.map { it.scopeUri }))
        if (account != null) {
            intent.putExtra("email", account.email).putExtra("display_name", account.displayName)
                .putExtra("id", account.id).putExtra("photo_url", account.photoUrl?.toString())
        }
        activity.startActivityForResult(intent, requestCode)
    }

    internal fun forget() {
        lastAccount = null
    }
}

class GoogleSignInAccount(
    val email: String?, val displayName: String?, val id: String?, val photoUrl: Uri?,
    val serverAuthCode: String?, val grantedScopes: Set<Scope>
)

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** The requested scopes go along as "scopes"; the answer adds the picked account (see the file's top). */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putStringArrayListExtra("scopes", ArrayList(options.scopes.map { it.scopeUri }))
            .putExtra("server_client_id", options.serverClientId)

    fun signOut(): Task<Void> {
        GoogleSignIn.forget()
        return Task(null)
    }

    fun revokeAccess(): Task<Void> {
        GoogleSignIn.forget()
        return Task(null)
    }
}

class GoogleSignInOptions private constructor(val scopes: Set<Scope>, val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)
        private var serverClientId = options.serverClientId

        fun requestEmail(): Builder = apply { scopes.add(Scope("email")) }
        fun requestScopes(scope: Scope, vararg more: Scope): Builder = apply { scopes.add(scope); scopes.addAll(more) }
        /**
         * forceCodeForRefreshToken is ignored here; the real builder uses it to force a code that
         * yields a refresh token.
         */
        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean): Builder =
            apply { this.serverClientId = serverClientId }
        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("openid"), Scope("profile")), null)
    }
}
