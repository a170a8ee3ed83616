package com.zero.legalcast.subscription

import android.content.Context
import com.zero.legalcast.auth.SupabaseAuthClient
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry.toRows
import kotlin.concurrent.thread

/** Premium: the signed-in account's subscription, as the server gave it at the last refresh. */
object SubscriptionManager {
    @Volatile
    private var premium = false

    fun isPremium(context: Context): Boolean = premium

    /** Asks the server for the signed-in account's subscription; signed out means unpaid. */
    fun refresh(context: Context) {
        val token = SupabaseAuthClient.accessToken(context)
        if (token == null) {
            premium = false
            return
        }
        thread(name = "subscription") {
            premium = runCatching {
                SupabaseRemoteRegistry.request("GET", "/rest/v1/subscriptions?status=eq.active", token = token).toRows().isNotEmpty()
            }.getOrDefault(premium)
        }
    }
}
