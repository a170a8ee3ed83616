package com.zero.legalcast.auth

import android.app.Activity
import android.net.Uri

/** Google sign-in through the registry's auth endpoint; the result returns by the app's callback link. */
object SupabaseAuthClient {
    fun startGoogleSignIn(activity: Activity): Unit = TODO("registry")

    fun handleOAuthCallback(activity: Activity, uri: Uri?, onMessage: (String) -> Unit): Unit = TODO("registry")
}
