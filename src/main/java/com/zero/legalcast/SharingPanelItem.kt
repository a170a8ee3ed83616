/*
 * Holds the sharing screen's state and 15 callbacks and, as a lazy-list item body, hands all 27 on
 * to SharingPanel in one call. Nothing is read or changed here: lists, strings, flags and the two
 * signal timestamps are fixed when the item is built, so fresh values need a new instance.
 * Skipping and tracing follow the same pattern as the top-bar item.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer

/**
 * shareSelectedPeer is the only nullable field and is passed on unchanged, null included.
 */
internal class SharingPanelItem(
    private val sharePeers: List<SharePeer>,
    private val shareRadarPeers: List<ShareRadarPeer>,
    private val shareStatus: String,
    private val sharePairingPayload: String,
    private val shareQrVisible: Boolean,
    private val sharePairingProgressVisible: Boolean,
    private val shareSelectedPeer: SharePeer?,
    private val shareHistory: List<TransferUiItem>,
    private val shareTransfersPaused: Boolean,
    private val shareSignalSentAt: Long,
    private val shareSignalReceivedAt: Long,
    private val remoteControlPremium: Boolean,
    private val showPremiumBanner: () -> Unit,
    private val onRefreshSharing: () -> Unit,
    private val onStartShareScan: () -> Unit,
    private val onSelectSharePeer: (SharePeer) -> Unit,
    private val onSendFiles: (SharePeer, Array<String>) -> Unit,
    private val onDisconnectSharePeer: () -> Unit,
    private val onReceiveFiles: (Boolean) -> Unit,
    private val onCreateLocalShareGroup: () -> Unit,
    private val onStartLocalShareRadar: () -> Unit,
    private val onConnectLocalSharePeer: (ShareRadarPeer) -> Unit,
    private val onStopLocalShareRadar: () -> Unit,
    private val onCloseShareQr: () -> Unit,
    private val onClearShareHistory: () -> Unit,
    private val onDeleteShareHistoryItem: (String) -> Unit,
    private val onSetShareTransfersPaused: (Boolean) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The LazyItemScope receiver is not used; only changed and composer steer the body.
     */
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The panel is skipped only when changed and 0x11 is exactly 16 and the composer reports
        // skipping; changed = 0x11 gives 17, so the panel is drawn again.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The end marker below uses the same check, so start and end stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    1477042870,
                    changed,
                    -1,
                    "com.zero.legalcast.CastHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1538)"
                )
            }
            // Arguments follow the constructor's order; swapping two neighbours of equal type,
            // such as shareSignalSentAt and shareSignalReceivedAt, would still compile.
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
                0,
                384,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
