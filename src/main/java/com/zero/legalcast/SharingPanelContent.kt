/*
 * Renders the sharing panel as a column: while no peer is paired it shows a band toggle, two mode
 * cards and a mode-switch button, and once a peer is active it shows a paired dashboard in their
 * place. Every flag, list and string comes from the caller, and every change goes back out through
 * callbacks, so nothing on screen changes until the caller passes new values in. Dialogs for the
 * pairing QR code, pairing progress and the local radar are drawn on top according to those flags.
 * The status text and up to twelve transfer history rows follow below.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer
import com.zero.legalcast.sharing.ZeroFileShareRuntime
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroCyan
import com.zero.legalcast.ui.zeroEmerald

/**
 * The caller owns all state here. Callbacks named after a parameter, such as
 * onFiveGhzEnabledChange or onRadarVisibleChange, are the only way this function asks for that
 * value to change.
 */
@Composable
internal fun ColumnScope.SharingPanelContent(
    activePeer: SharePeer?,
    premiumUnlocked: Boolean,
    onCloseQr: () -> Unit,
    onPremiumClick: () -> Unit,
    onStopLocalRadar: () -> Unit,
    onSend: (SharePeer, Array<String>) -> Unit,
    onDisconnect: () -> Unit,
    signalSentAt: Long,
    signalReceivedAt: Long,
    pairingPayload: String,
    qrVisible: Boolean,
    pairingProgressVisible: Boolean,
    status: String,
    radarPeers: List<ShareRadarPeer>,
    onConnectRadarPeer: (ShareRadarPeer) -> Unit,
    history: List<TransferUiItem>,
    localP2pMode: Boolean,
    onLocalP2pModeChange: (Boolean) -> Unit,
    fiveGhzEnabled: Boolean,
    onFiveGhzEnabledChange: (Boolean) -> Unit,
    fiveGhzChecking: Boolean,
    onFiveGhzCheckingChange: (Boolean) -> Unit,
    canRequestFiveGhz: Boolean,
    onFiveGhzUnsupportedMessageChange: (String) -> Unit,
    onFiveGhzUnsupportedDialogVisibleChange: (Boolean) -> Unit,
    onCreateLocalGroup: () -> Unit,
    onStartScan: () -> Unit,
    onStartLocalRadar: () -> Unit,
    onReceive: (Boolean) -> Unit,
    radarVisible: Boolean,
    onRadarVisibleChange: (Boolean) -> Unit,
    onClearHistory: () -> Unit,
    transfersPaused: Boolean,
    onSetTransfersPaused: (Boolean) -> Unit,
    onDeleteHistoryItem: (String) -> Unit
) {
    // The align call on the mode button below uses this inner Column's scope, not the receiver
    // ColumnScope.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // A non-null activePeer replaces the whole setup area with the paired dashboard.
        if (activePeer == null) {
            // The band toggle only exists in QR mode; local P2P mode shows just the cards and the
            // mode button.
            if (!localP2pMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = fiveGhzEnabled,
                            enabled = !fiveGhzChecking,
                            role = Role.Switch,
                            onValueChange = { checked ->
                                // 5 GHz is only switched on after the runtime confirms the device supports it.
                                if (checked && !premiumUnlocked) {
                                    // Without premium the value is forced back to false, any QR is
                                    // closed and the premium flow opens. The Switch cannot flip
                                    // itself because its onCheckedChange is null.
                                    onFiveGhzEnabledChange(false)
                                    onCloseQr()
                                    onPremiumClick()
                                } else if (checked && !canRequestFiveGhz) {
                                    // When canRequestFiveGhz is false, no runtime check is made
                                    // and a dialog with a fixed message is shown instead.
                                    onFiveGhzEnabledChange(false)
                                    onFiveGhzUnsupportedMessageChange("Selecting 5 GHz requires Android 10 or newer.")
                                    onFiveGhzUnsupportedDialogVisibleChange(true)
                                } else if (checked) {
                                    // Setting checking to true first disables the toggleable row
                                    // through enabled = !fiveGhzChecking, so a second tap cannot
                                    // start a second check while the first is pending.
                                    onFiveGhzCheckingChange(true)
                                    onCloseQr()
                                    // The callback clears checking before it acts on the Result.
                                    // On failure the error's own message is shown, or the fallback
                                    // text when that message is null.
                                    ZeroFileShareRuntime.checkFiveGhzSharingSupport { result ->
                                        onFiveGhzCheckingChange(false)
                                        result.onSuccess {
                                            onFiveGhzEnabledChange(true)
                                        }.onFailure { error ->
                                            onFiveGhzEnabledChange(false)
                                            onFiveGhzUnsupportedMessageChange(
                                                error.message ?: "Could not verify a 5 GHz sharing network. Try again."
                                            )
                                            onFiveGhzUnsupportedDialogVisibleChange(true)
                                        }
                                    }
                                } else {
                                    // Turning 5 GHz off needs no check; it only clears the flag
                                    // and closes the QR.
                                    onFiveGhzEnabledChange(false)
                                    onCloseQr()
                                }
                            }
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text("5 GHz", style = MaterialTheme.typography.titleSmall)
                        Text(
                            when {
                                fiveGhzChecking -> "Checking 5 GHz support..."
                                !premiumUnlocked -> "Premium required - Free uses 2.4 GHz"
                                !canRequestFiveGhz -> "5 GHz selection unavailable"
                                fiveGhzEnabled -> "Receive band: 5 GHz"
                                else -> "Receive band: 2.4 GHz"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (!premiumUnlocked) {
                        PremiumLockBadge(onPremiumClick)
                    }
                    // The Switch only displays the value. Taps are handled by the row's toggleable
                    // with Role.Switch, which keeps the premium and support checks above in the
                    // path.
                    Switch(
                        checked = fiveGhzEnabled,
                        onCheckedChange = null,
                        enabled = premiumUnlocked && !fiveGhzChecking
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both cards change meaning with the mode: Send scans a QR and Create starts a
                // local group.
                ShareModeCard(
                    title = if (localP2pMode) "Create" else "Send",
                    subtitle =
                        if (localP2pMode) {
                            "Local P2P"
                        } else {
                            "Scan QR"
                        },
                    color = zeroCyan,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (localP2pMode) {
                            onCreateLocalGroup()
                        } else {
                            onStartScan()
                        }
                    }
                )
                ShareModeCard(
                    title = if (localP2pMode) "Join" else "Receive",
                    subtitle =
                        if (localP2pMode) {
                            "Find nearby"
                        } else {
                            "Show QR"
                        },
                    color = zeroEmerald,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (localP2pMode) {
                            // The radar dialog is made visible before the local radar starts, so
                            // it is already open to list peers as they arrive.
                            onRadarVisibleChange(true)
                            onStartLocalRadar()
                        } else {
                            // Receive passes the current band flag, so the QR flow starts on 5 GHz
                            // only when the toggle is on.
                            onReceive(fiveGhzEnabled)
                        }
                    }
                )
            }

            // localP2pMode inside this onClick is the value from the current composition, not the
            // toggled one. So the radar check below applies when leaving local mode: a visible
            // radar is hidden and stopped.
            OutlinedButton(
                onClick = {
                    onFiveGhzCheckingChange(false)
                    onCloseQr()
                    onLocalP2pModeChange(!localP2pMode)
                    if (localP2pMode && radarVisible) {
                        onRadarVisibleChange(false)
                        onStopLocalRadar()
                    }
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(96.dp)
                    .height(42.dp),
                shape = RoundedCornerShape(21.dp),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The label names the mode the button switches to, not the current one.
                Text(if (localP2pMode) "Zero" else "Local")
            }
        } else {
            // Each dashboard action sends to the active peer with its own MIME filter. The package
            // action passes two types, the APK type and application/octet-stream.
            PairedSharingDashboard(
                activePeer,
                { onSend(activePeer, arrayOf("*/*")) },
                { onSend(activePeer, arrayOf("image/*")) },
                { onSend(activePeer, arrayOf("video/*")) },
                { onSend(activePeer, arrayOf("application/vnd.android.package-archive", "application/octet-stream")) },
                onDisconnect,
                signalSentAt,
                signalReceivedAt
            )
        }

        // The QR dialog needs both a non-blank payload and the visible flag; dismissing it goes
        // through onCloseQr.
        if (pairingPayload.isNotBlank() && qrVisible) {
            Dialog(
                onDismissRequest = onCloseQr,
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                PairingQrDialogContent(
                    payload = pairingPayload,
                    onCancel = onCloseQr
                )
            }
        }
        // The progress dialog shows only while no QR is shown, no peer is paired and
        // isSharePairingStatus accepts the current status text.
        if (pairingProgressVisible && !qrVisible && activePeer == null && isSharePairingStatus(status)) {
            PremiumPairingProgressDialog(status)
        }
        // Choosing a peer hides the radar before connecting, while dismissing hides it and also
        // stops the local radar.
        if (radarVisible && activePeer == null) {
            LocalP2pRadarDialog(
                radarPeers,
                { peer ->
                    onRadarVisibleChange(false)
                    onConnectRadarPeer(peer)
                },
                {
                    onRadarVisibleChange(false)
                    onStopLocalRadar()
                }
            )
        }

        Text(
            text = status,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SectionEyebrow("Transfer history", zeroCyan)
            OutlinedButton(onClick = onClearHistory) { Text("Clear") }
        }
        if (history.isEmpty()) {
            Text("No transfers yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Only the first twelve items are shown. Each row's delete passes that item's id, and
            // every row shares the same paused flag and pause setter.
            history.take(12).forEach { item ->
                TransferHistoryRow(item, transfersPaused, onSetTransfersPaused, { onDeleteHistoryItem(item.id) })
            }
        }
    }

}
