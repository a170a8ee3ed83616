/*
 * Places the profile panel in a lazy list item and passes it the settings and sign-in callbacks
 * and the auth message unchanged.
 */
package com.zero.legalcast

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ProfileItem(
    onOpenSettings: () -> Unit,
    profileAuthMessage: String,
    onGoogleSignIn: () -> Unit,
    context: Context
) {
    // Both trailing callbacks open the same account page, using the caller's context captured in
    // each lambda.
    ProfilePanel(
        onOpenSettings,
        profileAuthMessage,
        onGoogleSignIn,
        { openZeroCastPage(context, "https://www.appsite.example/account") },
        { openZeroCastPage(context, "https://www.appsite.example/account") }
    )
}
