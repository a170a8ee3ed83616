/*
 * Wraps the service-paused message in a full-width glowing panel, as one lazy list item.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zero.legalcast.ui.GlowPanel

@Composable
internal fun LazyItemScope.ServicePausedItem(appAvailabilityMessage: String) {
    // The theme's error color for the glow marks this panel as an alert rather than a normal
    // section.
    GlowPanel(
        Modifier.fillMaxWidth(),
        MaterialTheme.colorScheme.error
    ) {
        ServicePausedMessage(appAvailabilityMessage)
    }
}
