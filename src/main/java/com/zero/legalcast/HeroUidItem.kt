/*
 * Shows the user's remote UID in a hero card as a lazy list item, with a fixed "Ready to receive"
 * status.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HeroUidItem(
    myRemoteUid: String,
    onCopyUid: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // The copy callback fills two argument slots, so both of those card actions copy the UID.
    HeroUidCard(
        myRemoteUid,
        "Ready to receive",
        onCopyUid,
        onCopyUid,
        onOpenSettings
    )
}
