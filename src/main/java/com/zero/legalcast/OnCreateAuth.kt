/*
 * Refreshes subscription state, then passes the launch intent's data URI to the OAuth callback
 * handler and shows its message.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.auth.SupabaseAuthClient
import com.zero.legalcast.subscription.SubscriptionManager

internal fun MainActivity.runOnCreateAuth(
    profileAuthMessage: MutableState<String>,
) {
    SubscriptionManager.refresh(this)
    SupabaseAuthClient.handleOAuthCallback(this, intent?.data) { message ->
        profileAuthMessage.value = message
        // Refreshes again after the callback reports, so any change in account state is picked up.
        SubscriptionManager.refresh(this)
    }
}
