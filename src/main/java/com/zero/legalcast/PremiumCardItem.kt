/*
 * Places the connection hub card in a lazy list and builds a separate discovery controls card.
 * PremiumCardItem passes every argument unchanged to PremiumCardContent inside a PremiumCard
 * container. ScanControls takes its callbacks and flags once, at construction, then draws the card
 * when it is invoked. That card shows the start-discovery and refresh actions side by side or
 * stacked, depending on the width it is given. A stop button is added only while screen sharing is
 * active.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroEmerald

/**
 * Serves as a lazy-list item wrapper that forwards each argument by name, so any new
 * PremiumCardContent parameter must also be added here and passed through.
 */
@Composable
internal fun LazyItemScope.PremiumCardItem(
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
    PremiumCard {
        PremiumCardContent(
            remoteSyncing = remoteSyncing,
            onRefreshRemoteDevices = onRefreshRemoteDevices,
            remoteControlPremium = remoteControlPremium,
            preferences = preferences,
            remoteControlRequested = remoteControlRequested,
            showPremiumBanner = showPremiumBanner,
            remoteControlReady = remoteControlReady,
            selectedTab = selectedTab,
            onOpenKeepAliveSettings = onOpenKeepAliveSettings,
        )
    }
}

/**
 * Every flag is a private val fixed when the instance is built, so new scanning or remoteSyncing
 * values only appear on screen if the caller builds a fresh ScanControls.
 */
internal class ScanControls(
    private val screenSharingActive: Boolean,
    private val onStopScreenSharing: () -> Unit,
    private val onStartDiscovery: () -> Unit,
    private val onRefreshRemoteDevices: () -> Unit,
    private val scanning: Boolean,
    private val remoteSyncing: Boolean
) {
    /**
     * The invoke operator lets an instance be called like a composable function from inside a lazy
     * item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PremiumCard {
            SectionEyebrow("Discovery controls", zeroEmerald)
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Narrow layouts stack the two actions vertically
                val stackedActions = maxWidth < 300.dp
                if (stackedActions) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Both layouts build the same two buttons, and each button's content is
                        // whatever DiscoveryStartLabel or RemoteRefreshLabel returns for the
                        // current flag. Any change to the buttons must be made in both branches.
                        OutlinedButton(
                            onClick = onStartDiscovery,
                            modifier = Modifier.fillMaxWidth(),
                            content = DiscoveryStartLabel(
                                scanning
                            )
                        )
                        OutlinedButton(
                            onClick = onRefreshRemoteDevices,
                            modifier = Modifier.fillMaxWidth(),
                            content = RemoteRefreshLabel(
                                remoteSyncing
                            )
                        )
                    }
                } else {
                    // fillMaxWidth on the row gives the two weights the whole measured width to
                    // split.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        OutlinedButton(
                            onClick = onStartDiscovery,
                            modifier = Modifier.weight(1f),
                            content = DiscoveryStartLabel(
                                scanning
                            )
                        )
                        OutlinedButton(
                            onClick = onRefreshRemoteDevices,
                            modifier = Modifier.weight(1f),
                            content = RemoteRefreshLabel(
                                remoteSyncing
                            )
                        )
                    }
                }
            }
            // The error container and content colours set the stop action apart from the outlined
            // discovery buttons, and it is drawn only while sharing is active.
            if (screenSharingActive) {
                Button(
                    onClick = onStopScreenSharing,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    ),
                    shape = RoundedCornerShape(18.dp),
                    content = { Text("Stop screen sharing") }
                )
            }
        }
    }
}
