/*
 * Renders the body of the connection hub card inside a caller's column: a header row with a
 * remote-control switch, a status line, the responsive tab buttons and a publish button. The
 * switch and status line read two shared MutableState flags, remoteControlRequested and
 * remoteControlReady, together with the remoteControlPremium boolean. Turning the switch writes
 * the requested flag and the stored preference together, so the UI and saved settings change in
 * step. Tab selection and the publish action are handed on to ResponsiveTabButtons and to the
 * caller's callbacks.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroEmerald

@Composable
internal fun ColumnScope.PremiumCardContent(
    remoteSyncing: Boolean,
    onRefreshRemoteDevices: () -> Unit,
    remoteControlPremium: Boolean,
    preferences: CastPreferences,
    remoteControlRequested: MutableState<Boolean>,
    showPremiumBanner: () -> Unit,
    remoteControlReady: MutableState<Boolean>,
    selectedTab: MutableState<ZeroNavTab>,
    onOpenKeepAliveSettings: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the width left over after the switch, so long text
        // wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            SectionEyebrow("Connection hub", zeroEmerald)
            Text(
                "Request trusted devices from Discovery.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The switch shows on only when the user asked for remote control and has premium, so a
        // stored request of true still appears off without premium.
        Switch(
            checked = remoteControlRequested.value && remoteControlPremium,
            onCheckedChange = { enabled ->
                if (!remoteControlPremium) {
                    // Without premium a tap never changes any state; it only opens the banner, so
                    // the switch stays off.
                    showPremiumBanner()
                } else {
                    // The in-memory flag updates the UI now, and the preference write keeps the
                    // choice for later sessions.
                    remoteControlRequested.value = enabled
                    preferences.remoteControlEnabled = enabled
                }
            },
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!remoteControlPremium) {
            PremiumLockBadge(onClick = showPremiumBanner)
        }
        Text(
            when {
                !remoteControlPremium -> "Remote Control: Premium only"
                !remoteControlRequested.value -> "Remote Control: View only"
                remoteControlReady.value -> "Remote Control: Enabled"
                else -> "Remote Control: Needs setup"
            },
            color = if (remoteControlPremium && remoteControlReady.value) zeroEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        ResponsiveTabButtons(
            selectedTab = selectedTab,
            onOpenKeepAliveSettings = onOpenKeepAliveSettings,
        )
    }
    // Only the label reacts to remoteSyncing; the same click callback stays attached in both
    // states.
    GradientActionButton(
        text = if (remoteSyncing) "Publishing..." else "Publish My UID",
        onClick = onRefreshRemoteDevices,
        modifier = Modifier.fillMaxWidth(),
    )
}
