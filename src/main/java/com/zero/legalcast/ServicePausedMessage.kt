/*
 * Shows a "Service paused" heading in the error color, with the availability message under it, in
 * the caller's column.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zero.legalcast.ui.SectionEyebrow

@Composable
internal fun ColumnScope.ServicePausedMessage(appAvailabilityMessage: String) {
    SectionEyebrow("Service paused", MaterialTheme.colorScheme.error)
    // The caller's message is shown as given, in the muted onSurfaceVariant color under the
    // heading.
    Text(
        text = appAvailabilityMessage,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
