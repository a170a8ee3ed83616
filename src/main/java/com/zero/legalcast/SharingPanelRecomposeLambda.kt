package com.zero.legalcast

import androidx.compose.runtime.Composer
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer

// Holds the captured arguments and forwards them, with the composer, to the recompose body.
internal class SharingPanelRecomposeLambda(
    val sharePeers: List<SharePeer>,
    val shareRadarPeers: List<ShareRadarPeer>,
    val shareStatus: String,
    val sharePairingPayload: String,
    val shareQrVisible: Boolean,
    val sharePairingProgressVisible: Boolean,
    val shareSelectedPeer: SharePeer?,
    val shareHistory: List<TransferUiItem>,
    val shareTransfersPaused: Boolean,
    val shareSignalSentAt: Long,
    val shareSignalReceivedAt: Long,
    val remoteControlPremium: Boolean,
    val showPremiumBanner: () -> Unit,
    val onRefreshSharing: () -> Unit,
    val onStartShareScan: () -> Unit,
    val onSelectSharePeer: (SharePeer) -> Unit,
    val onSendFiles: (SharePeer, Array<String>) -> Unit,
    val onDisconnectSharePeer: () -> Unit,
    val onReceiveFiles: (Boolean) -> Unit,
    val onCreateLocalShareGroup: () -> Unit,
    val onStartLocalShareRadar: () -> Unit,
    val onConnectLocalSharePeer: (ShareRadarPeer) -> Unit,
    val onStopLocalShareRadar: () -> Unit,
    val onCloseShareQr: () -> Unit,
    val onClearShareHistory: () -> Unit,
    val onDeleteShareHistoryItem: (String) -> Unit,
    val onSetShareTransfersPaused: (Boolean) -> Unit,
    val changed0: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Every call reuses the same captured state and changed0..changed2 masks. Only the composer
     * and force come from the caller.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // Order must match recomposeSharingPanel. shareQrVisible, sharePairingProgressVisible,
        // shareTransfersPaused and remoteControlPremium are all Boolean, the two signal timestamps
        // are Long, and most callbacks are () -> Unit. A misplaced argument therefore compiles
        // without error.
        recomposeSharingPanel(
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
        changed0,
        changed1,
        changed2,
            composer,
            force,
        )
    }
}
