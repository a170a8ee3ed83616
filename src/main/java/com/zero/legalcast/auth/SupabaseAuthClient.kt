package com.zero.legalcast.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Google sign-in through the registry's auth endpoint. The sign-in page returns to the app's
 * callback link with the session's tokens; the session is kept in SharedPreferences.
 */
object SupabaseAuthClient {
    const val CALLBACK_URI = "zerocast://auth/callback"

    private fun store(context: Context) =
        context.applicationContext.getSharedPreferences("zero_cast_session", Context.MODE_PRIVATE)

    /** Opens the server's sign-in page in a browser. */
    fun startGoogleSignIn(activity: Activity) {
        val page = SupabaseRemoteRegistry.url(
            "/auth/v1/authorize?provider=google&redirect_to=" + SupabaseRemoteRegistry.encode(CALLBACK_URI),
        )
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page))) }
    }

    /** Reads a sign-in callback's tokens, asks the server for the account and keeps the session. */
    fun handleOAuthCallback(activity: Activity, uri: Uri?, onMessage: (String) -> Unit) {
        if (uri == null || uri.scheme != "zerocast" || uri.host != "auth") return
        val fields = (uri.encodedFragment ?: uri.encodedQuery).orEmpty().split("&")
            .mapNotNull { part -> part.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to Uri.decode(it[1]) } }
            .toMap()
        val token = fields["access_token"]
        if (token.isNullOrBlank()) {
            onMessage("Sign-in failed: ${fields["error_description"] ?: "no session was returned"}.")
            return
        }
        thread(name = "sign-in") {
            val message = runCatching {
                val account = JSONObject(SupabaseRemoteRegistry.request("GET", "/auth/v1/user", token = token))
                store(activity).edit()
                    .putString("access_token", token)
                    .putString("account_id", account.getString("id"))
                    .putString("email", account.optString("email"))
                    .apply()
                "Signed in as ${account.optString("email")}."
            }.getOrElse { "Sign-in failed: ${it.message}." }
            activity.runOnUiThread { onMessage(message) }
        }
    }

    /** The signed-in account's token, or null when signed out. */
    fun accessToken(context: Context): String? = store(context).getString("access_token", null)
}
