/*
 * Draws the file-sharing card inside a restartable composition group and keeps the card's own UI
 * state. SharingPanel opens the group and composes a lambda holding six remembered values, the
 * PremiumCard that wraps SharingPanelContent, and, when asked, a 5 GHz dialog. It then closes the
 * group and registers a SharingPanelRecomposeLambda built from all its arguments, so the group can
 * be redrawn on its own. recomposeSharingPanel takes those arguments back, with the composer moved
 * after the three change masks, and hands them to SharingPanel. Every value comes from the caller
 * except the remembered ones.
 */
package com.zero.legalcast

import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer

/**
 * The sharing card's restart group: the card with SharingPanelContent and the panel's own UI state
 * (local P2P mode, the 5 GHz choice and its check, the unsupported-band message, the radar
 * dialog). Its scope recomposes through SharingPanelRecomposeLambda with the captured values.
 */
internal fun SharingPanel(
    sharePeers: List<SharePeer>,
    shareRadarPeers: List<ShareRadarPeer>,
    shareStatus: String,
    sharePairingPayload: String,
    shareQrVisible: Boolean,
    sharePairingProgressVisible: Boolean,
    shareSelectedPeer: SharePeer?,
    shareHistory: List<TransferUiItem>,
    shareTransfersPaused: Boolean,
    shareSignalSentAt: Long,
    shareSignalReceivedAt: Long,
    remoteControlPremium: Boolean,
    showPremiumBanner: () -> Unit,
    onRefreshSharing: () -> Unit,
    onStartShareScan: () -> Unit,
    onSelectSharePeer: (SharePeer) -> Unit,
    onSendFiles: (SharePeer, Array<String>) -> Unit,
    onDisconnectSharePeer: () -> Unit,
    onReceiveFiles: (Boolean) -> Unit,
    onCreateLocalShareGroup: () -> Unit,
    onStartLocalShareRadar: () -> Unit,
    onConnectLocalSharePeer: (ShareRadarPeer) -> Unit,
    onStopLocalShareRadar: () -> Unit,
    onCloseShareQr: () -> Unit,
    onClearShareHistory: () -> Unit,
    onDeleteShareHistoryItem: (String) -> Unit,
    onSetShareTransfersPaused: (Boolean) -> Unit,
    composer: Composer?,
    changed0: Int,
    changed1: Int,
    changed2: Int,
) {
    // startRestartGroup must be paired with the endRestartGroup below. The fixed key identifies
    // this group, so changing it makes Compose treat the card as new and drop its remembered
    // state. A null composer fails here with IllegalStateException before anything is drawn.
    val restart = checkNotNull(composer).startRestartGroup(1734853164)
    // The six remember calls live in this lambda. Their values survive recompositions of this
    // group but start again from false or empty whenever the card leaves the composition.
    // SharingPanelContent changes them only through the setter lambdas passed below.
    val content: @Composable () -> Unit = {
        val localP2pMode = remember { mutableStateOf(false) }
        val fiveGhzEnabled = remember { mutableStateOf(false) }
        val fiveGhzChecking = remember { mutableStateOf(false) }
        val unsupportedMessage = remember { mutableStateOf("") }
        val unsupportedDialogVisible = remember { mutableStateOf(false) }
        val radarVisible = remember { mutableStateOf(false) }
        PremiumCard {
            // Caller values go straight through. The local P2P, 5 GHz, checking and radar flags go
            // as a current value plus a setter, so the content reads and changes them without
            // owning them. canRequestFiveGhz is true only on Android 10 (Q) or newer. The
            // unsupported-band message and its visibility are passed only as setters, so the
            // content can set them but not read them.
            SharingPanelContent(
                activePeer = shareSelectedPeer,
                premiumUnlocked = remoteControlPremium,
                onCloseQr = onCloseShareQr,
                onPremiumClick = showPremiumBanner,
                onStopLocalRadar = onStopLocalShareRadar,
                onSend = onSendFiles,
                onDisconnect = onDisconnectSharePeer,
                signalSentAt = shareSignalSentAt,
                signalReceivedAt = shareSignalReceivedAt,
                pairingPayload = sharePairingPayload,
                qrVisible = shareQrVisible,
                pairingProgressVisible = sharePairingProgressVisible,
                status = shareStatus,
                radarPeers = shareRadarPeers,
                onConnectRadarPeer = onConnectLocalSharePeer,
                history = shareHistory,
                localP2pMode = localP2pMode.value,
                onLocalP2pModeChange = { localP2pMode.value = it },
                fiveGhzEnabled = fiveGhzEnabled.value,
                onFiveGhzEnabledChange = { fiveGhzEnabled.value = it },
                fiveGhzChecking = fiveGhzChecking.value,
                onFiveGhzCheckingChange = { fiveGhzChecking.value = it },
                canRequestFiveGhz = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                onFiveGhzUnsupportedMessageChange = { unsupportedMessage.value = it },
                onFiveGhzUnsupportedDialogVisibleChange = { unsupportedDialogVisible.value = it },
                onCreateLocalGroup = onCreateLocalShareGroup,
                onStartScan = onStartShareScan,
                onStartLocalRadar = onStartLocalShareRadar,
                onReceive = onReceiveFiles,
                radarVisible = radarVisible.value,
                onRadarVisibleChange = { radarVisible.value = it },
                onClearHistory = onClearShareHistory,
                transfersPaused = shareTransfersPaused,
                onSetTransfersPaused = onSetShareTransfersPaused,
                onDeleteHistoryItem = onDeleteShareHistoryItem,
            )
        }
        if (unsupportedDialogVisible.value) {
            // Composed after PremiumCard and outside it, only while unsupportedDialogVisible is
            // true. Dismissing the dialog or pressing OK clears only the visibility and keeps the
            // message. Showing the dialog again without setting a new message repeats the last
            // one, and an empty message gives an empty body.
            AlertDialog(
                onDismissRequest = { unsupportedDialogVisible.value = false },
                title = { Text("5 GHz unavailable") },
                text = { Text(unsupportedMessage.value) },
                confirmButton = { TextButton(onClick = { unsupportedDialogVisible.value = false }) { Text("OK") } },
            )
        }
    }
    // The composable content runs right here with the restart group's composer and a change mask
    // of 0. Everything it emits therefore belongs to this group rather than to a separate lambda
    // group.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(restart, 0)
    // When endRestartGroup returns null, no scope is stored. Otherwise the scope holds every
    // argument in SharingPanelRecomposeLambda, so a later invalidation redraws the card with these
    // same values until the caller passes new ones. changed0 is stored with its lowest bit set.
    restart.endRestartGroup()?.updateScope(
        SharingPanelRecomposeLambda(
            sharePeers,
            shareRadarPeers,
            shareStatus,
            sharePairingPayload,
            shareQrVisible,
            sharePairingProgressVisible,
            shareSelectedPeer,
            shareHistory,
            shareTransfersPaused,
            shareSignalSentAt,
            shareSignalReceivedAt,
            remoteControlPremium,
            showPremiumBanner,
            onRefreshSharing,
            onStartShareScan,
            onSelectSharePeer,
            onSendFiles,
            onDisconnectSharePeer,
            onReceiveFiles,
            onCreateLocalShareGroup,
            onStartLocalShareRadar,
            onConnectLocalSharePeer,
            onStopLocalShareRadar,
            onCloseShareQr,
            onClearShareHistory,
            onDeleteShareHistoryItem,
            onSetShareTransfersPaused,
            changed0 or 1,
            changed1,
            changed2,
        ),
    )
}

/** Recomposes the sharing card with the values SharingPanelRecomposeLambda captured. */
internal fun recomposeSharingPanel(
    sharePeers: List<SharePeer>,
    shareRadarPeers: List<ShareRadarPeer>,
    shareStatus: String,
    sharePairingPayload: String,
    shareQrVisible: Boolean,
    sharePairingProgressVisible: Boolean,
    shareSelectedPeer: SharePeer?,
    shareHistory: List<TransferUiItem>,
    shareTransfersPaused: Boolean,
    shareSignalSentAt: Long,
    shareSignalReceivedAt: Long,
    remoteControlPremium: Boolean,
    showPremiumBanner: () -> Unit,
    onRefreshSharing: () -> Unit,
    onStartShareScan: () -> Unit,
    onSelectSharePeer: (SharePeer) -> Unit,
    onSendFiles: (SharePeer, Array<String>) -> Unit,
    onDisconnectSharePeer: () -> Unit,
    onReceiveFiles: (Boolean) -> Unit,
    onCreateLocalShareGroup: () -> Unit,
    onStartLocalShareRadar: () -> Unit,
    onConnectLocalSharePeer: (ShareRadarPeer) -> Unit,
    onStopLocalShareRadar: () -> Unit,
    onCloseShareQr: () -> Unit,
    onClearShareHistory: () -> Unit,
    onDeleteShareHistoryItem: (String) -> Unit,
    onSetShareTransfersPaused: (Boolean) -> Unit,
    changed0: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer?,
    force: Int,
) {
    // Passes every captured value on in SharingPanel's parameter order, with the composer ahead of
    // the three masks. force is not passed on.
    SharingPanel(
        sharePeers,
        shareRadarPeers,
        shareStatus,
        sharePairingPayload,
        shareQrVisible,
        sharePairingProgressVisible,
        shareSelectedPeer,
        shareHistory,
        shareTransfersPaused,
        shareSignalSentAt,
        shareSignalReceivedAt,
        remoteControlPremium,
        showPremiumBanner,
        onRefreshSharing,
        onStartShareScan,
        onSelectSharePeer,
        onSendFiles,
        onDisconnectSharePeer,
        onReceiveFiles,
        onCreateLocalShareGroup,
        onStartLocalShareRadar,
        onConnectLocalSharePeer,
        onStopLocalShareRadar,
        onCloseShareQr,
        onClearShareHistory,
        onDeleteShareHistoryItem,
        onSetShareTransfersPaused,
        composer,
        changed0,
        changed1,
        changed2,
    )
}
