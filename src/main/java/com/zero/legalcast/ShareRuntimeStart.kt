/*
 * Starts the file-sharing runtime and mirrors its peer, pairing, status, signal and radar events
 * into Compose state, then keeps refreshing device data. Each callback switches to the UI thread
 * before touching the shared lists and states. After start, a peer the runtime already reports as
 * paired is restored as the selection. The function never returns by itself; only cancelling its
 * coroutine ends the ten-second loop.
 */
package com.zero.legalcast

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer
import com.zero.legalcast.sharing.ZeroFileShareRuntime
import com.zero.legalcast.signaling.CastRuntime
import kotlinx.coroutines.delay

internal suspend fun runShareRuntimeStart(
    activity: MainActivity,
    refreshAppAvailability: () -> Unit,
    startDiscovery: () -> Unit,
    refreshRemoteDevices: () -> Unit,
    syncSavedRemoteDevices: () -> Unit,
    sharePeers: SnapshotStateList<SharePeer>,
    recordShareStatus: (String) -> Unit,
    shareSelectedPeerState: MutableState<SharePeer?>,
    shareQrVisibleState: MutableState<Boolean>,
    shareSignalSentAtState: MutableState<Long>,
    shareSignalReceivedAtState: MutableState<Long>,
    shareRadarPeers: SnapshotStateList<ShareRadarPeer>,
    sharePairingProgressVisibleState: MutableState<Boolean>
) {
    val localDeviceId = CastRuntime.localDeviceId
    // When manufacturer and model are both blank this is a single space, which trim empties so the
    // fallback name is used.
    val localDeviceName = Build.MANUFACTURER + " " + Build.MODEL
    ZeroFileShareRuntime.start(
        context = activity,
        deviceId = localDeviceId,
        deviceName = localDeviceName.trim().ifBlank { "Android device" },
        onPeer = { peer ->
            activity.runOnUiThread {
                // Peers are keyed by id: a known peer is replaced in place, keeping its position,
                // and a new one is appended.
                val existing = sharePeers.indexOfFirst { it.id == peer.id }
                if (existing >= 0) sharePeers[existing] = peer else sharePeers.add(peer)
                // The nearby count is shown only while nothing is selected and the QR view is
                // closed, e.g. one peer gives "1 sharing device nearby." and three give "3 sharing
                // devices nearby.".
                if (shareSelectedPeerState.value == null && !shareQrVisibleState.value) {
                    recordShareStatus("${sharePeers.size} sharing device${if (sharePeers.size == 1) "" else "s"} nearby.")
                }
            }
        },
        onPaired = { peer ->
            activity.runOnUiThread {
                val existing = sharePeers.indexOfFirst { it.id == peer.id }
                if (existing >= 0) sharePeers[existing] = peer else sharePeers.add(peer)
                // The runtime's chosen peer and the UI selection are both set to the newly paired
                // peer.
                ZeroFileShareRuntime.choosePeer(peer)
                shareSelectedPeerState.value = peer
                shareQrVisibleState.value = false
                recordShareStatus("Paired with ${peer.name}.")
            }
        },
        onDisconnected = { peer ->
            activity.runOnUiThread {
                // The selection, the QR view and the status change only if the lost peer is the
                // selected one.
                val selected = shareSelectedPeerState.value?.id == peer.id
                if (selected) shareSelectedPeerState.value = null
                sharePeers.removeAll { it.id == peer.id }
                if (selected) {
                    shareQrVisibleState.value = false
                    recordShareStatus("Connection disconnected.")
                }
            }
        },
        onStatus = { status ->
            activity.runOnUiThread {
                recordShareStatus(status)
            }
        },
        onSignal = { timing ->
            activity.runOnUiThread {
                // The event name is the text before the first "|", or the whole string if there is
                // none; names not matched below are ignored.
                val event = timing.substringBefore("|")
                val now = System.currentTimeMillis()
                when (event) {
                    "SIGNAL_SEND" -> shareSignalSentAtState.value = now
                    "SIGNAL_RECEIVE" -> shareSignalReceivedAtState.value = now
                    "SIGNAL_CLOSE" -> {
                        // Closing resets both timestamps to zero.
                        shareSignalSentAtState.value = 0L
                        shareSignalReceivedAtState.value = 0L
                    }
                }
            }
        },
        onRadarPeer = { peer ->
            activity.runOnUiThread {
                // Radar peers are keyed by P2P address, falling back to SSID when the address is
                // blank, and compared ignoring case, so "AA:BB" and "aa:bb" update one entry.
                val key = peer.p2pAddress.ifBlank { peer.ssid }
                val index = shareRadarPeers.indexOfFirst { (it.p2pAddress.ifBlank { it.ssid }).equals(key, ignoreCase = true) }
                if (index >= 0) shareRadarPeers[index] = peer else shareRadarPeers.add(peer)
            }
        }
    )

    // A null result leaves nothing selected and skips the restore block.
    shareSelectedPeerState.value = ZeroFileShareRuntime.currentPairedPeer()
    shareSelectedPeerState.value?.let { paired ->
        ZeroFileShareRuntime.choosePeer(paired)
        // The paired peer is added only if discovery has not listed it yet.
        if (sharePeers.none { it.id == paired.id }) sharePeers.add(paired)
        shareQrVisibleState.value = false
        sharePairingProgressVisibleState.value = false
        recordShareStatus("Paired with ${paired.name}.")
    }
    refreshAppAvailability()
    // Discovery is started once here and is not restarted by the loop below.
    startDiscovery()
    refreshRemoteDevices()
    syncSavedRemoteDevices()
    while (true) {
        // The delay is also where cancellation ends this otherwise endless loop.
        delay(10000)
        refreshAppAvailability()
        refreshRemoteDevices()
        syncSavedRemoteDevices()
    }
}
