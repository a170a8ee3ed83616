/*
 * Builds the main screen's Compose content and the event handlers behind it. invoke remembers the
 * screen state, registers two callbacks on MainActivity, starts the launch effects and passes
 * state values plus event lambdas to CastHomeScreen. The helpers below do the work for those
 * events: nearby discovery, remote UID publishing and search, local and remote cast requests,
 * server app status, and QR or P2P file sharing. Runtime and server callbacks can arrive off the
 * main thread, so most helpers post back with runOnUiThread before they write state or lists.
 * appEnabled is the shared gate: discovery, UID and cast helpers stop early and show serverMessage
 * while it is false.
 */
package com.zero.legalcast

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.limits.CastUsageLimits
import com.zero.legalcast.limits.FreeCastingQuota
import com.zero.legalcast.remotecloud.AppAvailability
import com.zero.legalcast.remotecloud.RemoteRequestSendResult
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.settings.SettingsActivity
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer
import com.zero.legalcast.sharing.ZeroFileShareRuntime
import com.zero.legalcast.sharing.ZeroQrScannerActivity
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.subscription.SubscriptionManager
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Holds only the activity. All UI state lives in remember blocks inside invoke and is passed to
 * the helpers as MutableState or SnapshotStateList objects, so a helper writes to the same objects
 * the screen reads.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    /**
     * The operator lets an instance be called like a function inside composition. Each
     * recomposition assigns onAuthCallbackMessage and onShareQrScanned on the activity again, so
     * the activity holds lambdas that close over this composition's remembered states.
     */
    @Composable
    operator fun invoke() {
        // Devices found by local discovery, keyed by id. onDiscoveryClick clears the list at the
        // start of each scan and then adds, replaces or removes entries as devices are reported.
        val nearbyDevices = remember { mutableStateListOf<CastDevice>() }

        // Remote devices shown in the remote section. The server's trusted list is merged in by
        // onSavedDevicesLoaded, while a UID search clears the whole list and leaves only its
        // result.
        val deviceItems = remember { mutableStateListOf<CastDevice>() }

        val sharePeers = remember { mutableStateListOf<SharePeer>() }

        val radarPeers = remember { mutableStateListOf<ShareRadarPeer>() }

        // Newest transfer first, at most 40 entries; handleTransferMessage inserts new entries at
        // the top and trims from the end.
        val transferHistory = remember { mutableStateListOf<TransferUiItem>() }

        // Supplies remoteUidSuffix for the UID and the quality settings sent with remote requests.
        val preferences = remember { CastPreferences(activity) }

        val statusMessage = remember { mutableStateOf("Ready for nearby devices.") }

        val remoteStatus = remember { mutableStateOf("Ready for Remote UID.") }

        // The first text depends on whether the share runtime already reports a paired peer when
        // this block first runs.
        val shareStatus =
            remember {
                mutableStateOf(
                    ZeroFileShareRuntime.currentPairedPeer()?.let { "Paired with ${it.name}." }
                        ?: "Ready for Wi-Fi sharing.",
                )
            }

        val authMessage = remember { mutableStateOf("") }

        val qrPayload = remember { mutableStateOf("") }

        val isShareReceiving = remember { mutableStateOf(false) }

        val pairing = remember { mutableStateOf(false) }

        // Seeded from the runtime's current pairing. It is then set by QR pairing, peer choice and
        // the picker, and cleared by disconnect and by a successful QR prepare.
        val pairedPeer =
            remember {
                mutableStateOf<SharePeer?>(
                    ZeroFileShareRuntime.currentPairedPeer(),
                )
            }

        val transfersPaused = remember { mutableStateOf(false) }

        val lastScanMs = remember { mutableStateOf(0L) }

        val remoteRequestMs = remember { mutableStateOf(0L) }

        // Goes up by one each time a 5 GHz sharing QR is refused because the user is not premium.
        val rejectCount = remember { mutableStateOf(0L) }

        // Always stored in upper case through onUidChanged; searchUidOnClick sends it as stored.
        val uidInput = remember { mutableStateOf("") }

        val freeQuotaStatus = remember { mutableStateOf(FreeCastingQuota.statusText(activity)) }

        // These start from the last values held in ZeroAppStatus, so the first frame shows them
        // before refreshAppStatus returns.
        val appEnabled = remember { mutableStateOf(ZeroAppStatus.enabled) }

        val serverMessage = remember { mutableStateOf(ZeroAppStatus.message) }

        val popupVisible = remember { mutableStateOf(false) }

        val popupTitle = remember { mutableStateOf(ZeroAppStatus.popupTitle) }

        val popupMessage = remember { mutableStateOf(ZeroAppStatus.popupMessage) }

        val updateRequired = remember { mutableStateOf(ZeroAppStatus.updateRequired) }

        val serverUpdateUrl = remember { mutableStateOf(ZeroAppStatus.updateUrl) }

        // True only while the dialog shows the limit reset notice and not a server or update
        // popup.
        val limitPopupVisible = remember { mutableStateOf(false) }

        // The general server popup shows only when its version is above this value. It lives only
        // in this composition, while the limit reset version goes through CastUsageLimits with the
        // activity.
        val seenVersion = remember { mutableStateOf(0) }

        // Built from the local device id and the suffix in preferences. ensureRemoteReady builds
        // it again after each successful publish.
        val localUid =
            remember {
                mutableStateOf(
                    SupabaseRemoteRegistry.uidForDevice(
                        CastRuntime.localDeviceId,
                        preferences.remoteUidSuffix,
                    ),
                )
            }

        // Lets the activity push sign-in results straight into the text shown on screen.
        val authCallback: (String) -> Unit = { message: String -> authMessage.value = message }

        activity.onAuthCallbackMessage = authCallback

        LaunchedEffect(Unit) {
            // Picks up a message the activity returns from consumePendingAuthMessage once, on
            // first composition. Later messages arrive through authCallback.
            activity.consumePendingAuthMessage()?.let { authMessage.value = it }
        }

        // The quota refresh blocks, so it runs on IO, once a second. The status text is then set
        // back on the composition's dispatcher.
        LaunchedEffect(Unit) {
            activity.runFreeCastingStatus(freeQuotaStatus)
        }

        val isScanning = remember { mutableStateOf(false) }

        // Every share runtime text goes through this one handler, so the transfer list, the status
        // line and the pairing and paused flags are updated from the same parse.
        val shareMessageHandler: (String) -> Unit = { message: String ->
            handleTransferMessage(
                transferHistory,
                shareStatus,
                pairing,
                transfersPaused,
                message,
            )
        }

        // Handles the payload returned by the QR scanner and reports progress through
        // shareMessageHandler, so the same keyword rules apply to its messages.
        val shareQrScanned: (String) -> Unit = { payload: String ->
            handleQrScanned(
                activity,
                shareMessageHandler,
                pairing,
                rejectCount,
                pairedPeer,
                payload,
            )
        }

        activity.onShareQrScanned = shareQrScanned

        // One busy flag shared by UID publishing and UID search, so the screen shows both as the
        // same busy state.
        val isPublishingUid = remember { mutableStateOf(false) }

        // With requestTimestamp, blocks a second remote request to the same device inside an 8
        // second window; requestRemoteCast clears both when a request gets no request id.
        val requestingDeviceId = remember { mutableStateOf("") }

        val requestTimestamp = remember { mutableStateOf(0L) }

        // Loads the server's trusted remote devices for this device. Both result callbacks post to
        // the main thread before they touch the list or status.
        val refreshTrustedRemoteDevices: () -> Unit = {
            SupabaseRemoteRegistry.fetchTrustedRemoteDevices(
                CastRuntime.localDeviceId,
                { savedDevices: List<CastDevice> ->
                    onSavedDevicesLoaded(activity, deviceItems, savedDevices)
                },
                { error: String ->
                    onSavedDevicesError(activity, remoteStatus, error)
                },
            )
        }

        // Asks the server for availability and config. ZeroAppStatus is written in the callback on
        // whatever thread it runs on, while the Compose states are only written inside
        // runOnUiThread.
        val refreshAppStatus: () -> Unit = {
            SupabaseRemoteRegistry.refreshAppAvailability { enabled, message, popupEnabled, serverPopupTitle, serverPopupMessage, popupVersion, serverUpdateRequired, minimumVersionCode, updateUrl, serverConfig ->
                val forceUpdate = serverUpdateRequired && 7 < minimumVersionCode
                // Checks the daily limit window against the server's reset hours; a true result is
                // what allows the limit reset notice in applyRemoteAppStatus.
                val windowReset =
                    CastUsageLimits.ensureWindow(
                        activity,
                        serverConfig.dailyLimitResetHours,
                    )
                // forceUpdate needs both the server flag and minimumVersionCode above 7: flag true
                // with 8 forces an update, flag true with 7 does not. When forced, the popup
                // message replaces the general message, with fixed text if it is blank.
                val resolvedMessage =
                    if (forceUpdate) {
                        serverPopupMessage.ifBlank { "A newer version of Zero Cast is required to continue." }
                    } else {
                        message
                    }
                // The enabled value stored here is already combined with forceUpdate, the same
                // value applyRemoteAppStatus writes into appEnabled.
                ZeroAppStatus.update(
                    enabled && !forceUpdate,
                    resolvedMessage,
                    popupEnabled,
                    serverPopupTitle,
                    serverPopupMessage,
                    popupVersion,
                    forceUpdate,
                    updateUrl,
                    serverConfig.remoteCastEnabled,
                    serverConfig.lanCastEnabled,
                    serverConfig.audioCastEnabled,
                    serverConfig.remoteControlFeatureEnabled,
                    serverConfig.defaultAdaptiveQuality,
                    serverConfig.defaultResolutionHeight,
                    serverConfig.defaultFramesPerSecond,
                    serverConfig.sessionLimitMinutes,
                    serverConfig.dailyLimitMinutes,
                    serverConfig.dailyLimitResetHours,
                    serverConfig.limitResetPopupEnabled,
                    serverConfig.limitResetPopupTitle,
                    serverConfig.limitResetPopupMessage,
                    serverConfig.limitResetPopupVersion,
                )
                activity.runOnUiThread {
                    // States read by composition are written only from here on the main thread.
                    applyRemoteAppStatus(
                        enabled,
                        forceUpdate,
                        resolvedMessage,
                        updateUrl,
                        serverPopupTitle,
                        popupEnabled,
                        serverPopupMessage,
                        popupVersion,
                        windowReset,
                        serverConfig,
                        appEnabled,
                        serverMessage,
                        updateRequired,
                        serverUpdateUrl,
                        limitPopupVisible,
                        popupTitle,
                        popupMessage,
                        popupVisible,
                        seenVersion,
                        statusMessage,
                        remoteStatus,
                    )
                }
            }
        }

        // Each tap clears the nearby list and starts discovery again, unless the app is disabled.
        val scanNearby: () -> Unit = {
            onDiscoveryClick(
                nearbyDevices,
                appEnabled,
                serverMessage,
                statusMessage,
                isScanning,
                activity,
                localUid,
            )
        }

        // Refreshes app status, publishes this device's UID and, on success, reloads the trusted
        // remote list.
        val registerRemoteUid: () -> Unit = {
            ensureRemoteReady(
                refreshAppStatus,
                preferences,
                appEnabled,
                serverMessage,
                remoteStatus,
                isPublishingUid,
                activity,
                refreshTrustedRemoteDevices,
                localUid,
            )
        }

        // Searches for the typed UID. On success the remote list is replaced by the result.
        val searchByRemoteUid: () -> Unit = {
            searchUidOnClick(
                preferences,
                appEnabled,
                serverMessage,
                remoteStatus,
                isPublishingUid,
                uidInput,
                activity,
                deviceItems,
            )
        }

        // The first launch starts file sharing, then runs the app status refresh, discovery, UID
        // publishing and the trusted list load in this order, and repeats the refreshes every 10
        // seconds. The later steps read appEnabled as it stands when they run.
        LaunchedEffect(Unit) {
            runShareRuntimeStart(
                activity,
                refreshAppStatus,
                scanNearby,
                registerRemoteUid,
                refreshTrustedRemoteDevices,
                sharePeers,
                shareMessageHandler,
                pairedPeer,
                isShareReceiving,
                lastScanMs,
                remoteRequestMs,
                radarPeers,
                pairing,
            )
        }
        // The dialog is only in composition while popupVisible is true; hiding the popup removes
        // it.
        if (popupVisible.value) {
            LaunchedEffect(
                popupVisible.value,
                limitPopupVisible.value,
                popupTitle.value,
                popupMessage.value,
            ) {
                if (!popupVisible.value) {
                    limitPopupVisible.value = false
                }
            }
            // While an update is required, dismiss does nothing, so the dialog can only be left
            // through download or close.
            val popupDismiss: () -> Unit = {
                if (!updateRequired.value) {
                    popupVisible.value = false
                    limitPopupVisible.value = false
                }
            }

            // The same button opens the update link when an update is required and otherwise just
            // hides the popup.
            val popupOpenDownload: () -> Unit = {
                openDownloadLink(
                    activity,
                    updateRequired,
                    serverUpdateUrl,
                    popupVisible,
                    limitPopupVisible,
                )
            }

            // Finishes the activity and removes its task, which is the exit offered during a
            // forced update.
            val popupClose: () -> Unit = {
                activity.finishAndRemoveTask()
            }

            // Title and message come from applyRemoteAppStatus, which picks a forced update, a
            // server popup or a limit reset notice.
            PremiumServerDialog(
                popupTitle.value,
                popupMessage.value,
                popupDismiss,
                popupOpenDownload,
                updateRequired.value,
                popupClose,
            )
        }
        val googleSignInClicked: () -> Unit = {
            activity.startGoogleSignIn()
        }

        // Upper-cases each edit, so "ab12" is stored and searched as "AB12".
        val onUidChanged: (String) -> Unit = { value: String ->
            uidInput.value = value.uppercase()
        }

        // Puts the current local UID on the clipboard with the label "Zero UID" and reports it in
        // the remote status.
        val copyUid: () -> Unit = {
            val clipboard =
                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText("Zero UID", localUid.value),
            )
            remoteStatus.value = "UID copied."
        }

        // Arguments are positional, so the order of the values and lambdas below must match
        // CastHomeScreen's parameters; moving one lambda hands it to a different action. The
        // .value reads here make this composition redraw when any of those states change.
        CastHomeScreen(
            appEnabled.value,
            serverMessage.value,
            nearbyDevices,
            deviceItems,
            CastRuntime.trustedDevices,
            statusMessage.value,
            remoteStatus.value,
            freeQuotaStatus.value,
            shareStatus.value,
            authMessage.value,
            qrPayload.value,
            isShareReceiving.value,
            pairing.value,
            pairedPeer.value,
            transferHistory,
            transfersPaused.value,
            lastScanMs.value,
            remoteRequestMs.value,
            sharePeers,
            radarPeers,
            localUid.value,
            uidInput.value,
            isScanning.value,
            isPublishingUid.value,
            CastRuntime.screenSharingActive,
            rejectCount.value,
            googleSignInClicked,
            scanNearby,
            registerRemoteUid,
            onUidChanged,
            copyUid,
            searchByRemoteUid,
            { device: CastDevice, highQuality: Boolean ->
                requestRemoteCast(
                    activity,
                    preferences,
                    appEnabled,
                    serverMessage,
                    remoteStatus,
                    requestingDeviceId,
                    requestTimestamp,
                    localUid,
                    device,
                    highQuality,
                )
            },
            { device: CastDevice, highQuality: Boolean ->
                requestLocalCast(
                    activity,
                    appEnabled,
                    serverMessage,
                    statusMessage,
                    freeQuotaStatus,
                    device,
                    highQuality,
                )
            },
            {
                // Stopping updates both status lines because sharing may have started from a local
                // or a remote cast.
                CastRuntime.stopActiveScreenSharing(activity)
                statusMessage.value = "Screen sharing stopped."
                remoteStatus.value = "Screen sharing stopped."
            },
            { deviceId: String ->
                CastRuntime.forgetTrustedDevice(deviceId)
                // Only the local trusted list is changed here; the server's remote trust is
                // removed by the next lambda.
                statusMessage.value = "Device removed from Quick Cast."
            },
            { deviceId: String ->
                SupabaseRemoteRegistry.forgetTrustedRemoteDevice(
                    CastRuntime.localDeviceId,
                    deviceId,
                    { result: String ->
                        activity.runOnUiThread {
                            // The row is removed only after the server answers, on the main
                            // thread, and the server's result text is shown whether or not it
                            // reports success.
                            deviceItems.removeAll { it.id == deviceId }
                            remoteStatus.value = result
                        }
                    },
                )
            },
            { ZeroFileShareRuntime.refresh() },
            {
                // Scanning a QR needs camera access in addition to the direct sharing checks,
                // hence camera = true.
                if (activity.ensureDirectSharingReady(camera = true)) {
                    // Leaves receive mode and drops any shown QR before the runtime prepares, so
                    // the screen does not show both a receive code and the scanner.
                    isShareReceiving.value = false
                    qrPayload.value = ""
                    // The scanner is launched only after this prepare step succeeds; onQrResult
                    // handles both outcomes on the main thread.
                    ZeroFileShareRuntime.prepareForQr { result: Result<Unit> ->
                        activity.runOnUiThread {
                            onQrResult(result, activity, pairedPeer, shareStatus)
                        }
                    }
                } else {
                    // Nothing in the share runtime is touched when the checks fail.
                    shareStatus.value = "Complete the required controls to use direct sharing."
                }
            },
            { peer: SharePeer ->
                onSharePeerChosen(shareMessageHandler, pairedPeer, peer)
            },
            { peer: SharePeer, mimeTypes: Array<String> ->
                onSharePeerPicker(activity, pairedPeer, peer, mimeTypes)
            },
            {
                // Clears the paired peer and resets the status through shareMessageHandler.
                onDisconnectSelected(shareMessageHandler, pairedPeer)
            },
            { fiveGhz: Boolean ->
                onReceiveToggle(
                    activity,
                    shareMessageHandler,
                    pairing,
                    isShareReceiving,
                    qrPayload,
                    shareStatus,
                    fiveGhz,
                )
            },
            {
                // Hosts a local P2P group after the same readiness checks as receiving.
                onCreateRadarGroup(
                    activity,
                    radarPeers,
                    pairing,
                    isShareReceiving,
                    qrPayload,
                    shareStatus,
                )
            },
            {
                // Joining uses the same reset as hosting: old radar peers are dropped and pairing,
                // receive mode and the QR are cleared before discovery starts.
                if (activity.ensureDirectSharingReady()) {
                    radarPeers.clear()
                    pairing.value = false
                    isShareReceiving.value = false
                    qrPayload.value = ""
                    ZeroFileShareRuntime.startRadarDiscovery()
                } else {
                    shareStatus.value =
                        "Complete the required controls to scan local P2P devices."
                }
            },
            { peer: ShareRadarPeer ->
                onRadarPeerChosen(shareMessageHandler, pairing, peer)
            },
            { ZeroFileShareRuntime.stopRadarDiscovery() },
            {
                // Both flags are reset here directly because cancelling does not go through
                // shareMessageHandler.
                ZeroFileShareRuntime.cancelPairing()
                pairing.value = false
                isShareReceiving.value = false
            },
            {
                // Only the list shown on screen is cleared; the share runtime is not told.
                transferHistory.clear()
                shareStatus.value = "Transfer history cleared."
            },
            { id: String ->
                val index = transferHistory.indexOfFirst { it.id == id }
                // A missing id is ignored, so removing an entry twice is harmless.
                if (index >= 0) {
                    transferHistory.removeAt(index)
                }
            },
            { paused: Boolean ->
                transfersPaused.value = paused
                // The screen flag is set first, so the toggle moves right away;
                // handleTransferMessage resets it on "files sent" or "failed" messages.
                ZeroFileShareRuntime.setTransfersPaused(paused)
            },
            {
                // Opens the activity's keep alive settings and notes that in the status line.
                activity.openKeepAliveSettings()
                statusMessage.value = "Keep Alive settings opened."
            },
            {
                // Opens the settings screen as a separate activity.
                activity.startActivity(
                    Intent(activity, SettingsActivity::class.java),
                )
            },
        )
    }

    /**
     * These helpers read state.value outside composition, from event handlers and callbacks, so
     * each read gets the value at that moment.
     */
    private fun readAppEnabled(state: MutableState<Boolean>) = state.value

    private fun readServerMessage(state: MutableState<String>) = state.value

    private fun readUpdateRequired(state: MutableState<Boolean>) = state.value

    private fun readServerUpdateUrl(state: MutableState<String>) = state.value

    private fun readLocalUid(state: MutableState<String>) = state.value

    private fun readPublishingUid(state: MutableState<Boolean>) = state.value

    private fun readRequestingDeviceId(state: MutableState<String>) = state.value

    private fun readRequestTimestamp(state: MutableState<Long>) = state.value

    /**
     * A message that parseTransferEvent turns into an item updates or adds a transfer row; any
     * other message is treated as status text and checked for keywords. For example, a progress
     * event for id "t1" at 60% replaces the existing "t1" row in place, keeps its creation time
     * and sets the status to its direction label, name and "60%".
     */
    internal fun handleTransferMessage(
        transferHistory: SnapshotStateList<TransferUiItem>,
        shareStatus: MutableState<String>,
        pairing: MutableState<Boolean>,
        transferPaused: MutableState<Boolean>,
        message: String,
    ) {
        // A null result means the message is plain status text, not a transfer event.
        val item = parseTransferEvent(message)
        if (item != null) {
            shareStatus.value =
                "${item.directionLabel}: ${item.name} ${item.progress}%"
            val existing =
                transferHistory.indexOfFirst {
                    it.id == item.id
                }
            if (existing >= 0) {
                // Keep the original creation time of a transfer that is already listed.
                transferHistory[existing] =
                    item.copy(
                        createdAtMillis = transferHistory[existing].createdAtMillis,
                    )
            } else {
                // New transfers go to the top, so index 0 is the most recent one.
                transferHistory.add(0, item)
            }
            // Trims from the end: adding a 41st transfer drops the row that has been in the list
            // longest, since rows that are updated keep their place.
            while (transferHistory.size > 40) {
                transferHistory.removeAt(transferHistory.lastIndex)
            }
        } else {
            // Any message containing "signal", in any case, is shown as "Connection
            // disconnected.". The keyword checks below still run on the message itself.
            val readable = if (message.contains("signal", ignoreCase = true)) "Connection disconnected." else message
            shareStatus.value = readable
            // Locale.US keeps the keyword matching the same on devices whose language has
            // different case rules.
            val lower = message.lowercase(Locale.US)
            // Any of these words ends the pairing state; for example, "3 files received" clears
            // pairing but leaves the paused flag as it is.
            if (lower.contains("connected with") ||
                lower.contains("failed") ||
                lower.contains("files sent") ||
                lower.contains("files received") ||
                lower.contains("not found") ||
                lower.contains("try again") ||
                lower.contains("ready") ||
                lower.contains("stopped")
            ) {
                pairing.value = false
            }
            // Pausing is reset only when a send finishes or something fails, so a later transfer
            // does not start paused.
            if (lower.contains("files sent") || lower.contains("failed")) {
                transferPaused.value = false
            }
        }
    }

    /**
     * Refuses 5 GHz codes for non-premium users and otherwise hands the payload to the share
     * runtime. The shareStatus parameter is the message handler, not a state, so each text passes
     * through handleTransferMessage.
     */
    private fun handleQrScanned(
        activity: MainActivity,
        shareStatus: (String) -> Unit,
        pairing: MutableState<Boolean>,
        rejectCount: MutableState<Long>,
        pairedPeer: MutableState<SharePeer?>,
        payload: String,
    ) {
        // The prefix is checked on the raw payload, before it is trimmed.
        val isPairingQr = payload.startsWith("ZERO_SHARE_")
        val sharePayload = payload.trim().split("|")
        // Fields are separated by "|". A code is 5 GHz when its first field is exactly
        // "ZERO_SHARE_WIFI_QR_V1" and its tenth field (index 9) is "5"; a payload with fewer than
        // ten fields is never treated as 5 GHz.
        val is5Ghz = sharePayload.firstOrNull() == "ZERO_SHARE_WIFI_QR_V1" && sharePayload.getOrNull(9) == "5"
        if (is5Ghz && !SubscriptionManager.isPremium(activity)) {
            // The rejection stops here, before any connection attempt, and is counted in
            // rejectCount.
            pairing.value = false
            shareStatus("Premium subscription is required to join 5 GHz sharing.")
            rejectCount.value = rejectCount.value + 1L
            return
        }
        // The pairing spinner is shown only for payloads with the pairing prefix.
        pairing.value = isPairingQr
        shareStatus("QR read. Pairing...")
        // A non-null peer means the runtime connected straight away; null means it is still
        // connecting or the payload was not understood.
        val connectedPeer = ZeroFileShareRuntime.connectPairingPayload(payload)
        if (connectedPeer != null) {
            // The new peer is chosen in the runtime and stored in pairedPeer, so later sends go to
            // it.
            ZeroFileShareRuntime.choosePeer(connectedPeer)
            pairedPeer.value = connectedPeer
            pairing.value = false
            shareStatus("Connected with ${connectedPeer.name}.")
        } else if (isPairingQr) {
            // A pairing code that returns no peer yet leaves pairing on; the runtime's later
            // messages end it.
            shareStatus("Connecting to direct Wi-Fi receiver...")
        } else {
            // Any other payload is refused and the spinner is cleared.
            pairing.value = false
            shareStatus("QR is not a Zero Cast sharing code.")
        }
    }

    /**
     * Merges the server's trusted list into deviceItems on the main thread. REMOTE entries marked
     * for Quick Cast are dropped first, then each saved device is added unless its id is already
     * listed. For example, a search result with a different platform or without Quick Cast stays,
     * and a saved device with the same id as that result is not added again.
     */
    private fun onSavedDevicesLoaded(
        activity: MainActivity,
        deviceItems: SnapshotStateList<CastDevice>,
        devices: List<CastDevice>,
    ) {
        activity.runOnUiThread {
            deviceItems.removeAll { item -> item.platform == "REMOTE" && item.canQuickCast }
            devices.forEach { saved ->
                if (deviceItems.none { it.id == saved.id }) {
                    deviceItems.add(saved)
                }
            }
        }
    }

    /**
     * Only the status text changes on error; the current remote list is kept.
     */
    private fun onSavedDevicesError(
        activity: MainActivity,
        remoteStatus: MutableState<String>,
        message: String,
    ) {
        activity.runOnUiThread { remoteStatus.value = message }
    }

    /**
     * Applies one server answer to the screen states, with a fixed priority: a forced update popup
     * first, then a general server popup with a newer version, then the limit reset notice. Only
     * one popup is set per call, so a new server popup in the same answer hides the limit reset
     * notice.
     */
    internal fun applyRemoteAppStatus(
        enabled: Boolean,
        forceUpdate: Boolean,
        message: String,
        updateUrl: String,
        serverPopupTitle: String,
        popupEnabled: Boolean,
        serverPopupMessage: String,
        popupVersion: Int,
        windowReset: Boolean,
        availability: AppAvailability,
        appEnabled: MutableState<Boolean>,
        serverMessage: MutableState<String>,
        updateRequired: MutableState<Boolean>,
        serverUpdateUrl: MutableState<String>,
        limitPopupVisible: MutableState<Boolean>,
        popupTitle: MutableState<String>,
        popupMessage: MutableState<String>,
        popupVisible: MutableState<Boolean>,
        seenVersion: MutableState<Int>,
        statusMessage: MutableState<String>,
        remoteStatus: MutableState<String>,
    ) {
        // The app counts as enabled only when the server enables it and no update is forced.
        appEnabled.value = enabled && !forceUpdate
        serverMessage.value = message
        updateRequired.value = forceUpdate
        serverUpdateUrl.value = updateUrl
        if (forceUpdate) {
            limitPopupVisible.value = false
            // The forced update popup takes the already resolved message, not the server popup
            // message itself.
            popupTitle.value = serverPopupTitle.ifBlank { "Update required" }
            popupMessage.value = message
            popupVisible.value = true
        } else if (popupEnabled &&
            serverPopupMessage.isNotBlank() &&
            popupVersion > seenVersion.value
        ) {
            limitPopupVisible.value = false
            // Shown once per version: popupVersion 3 with seenVersion 2 shows it and stores 3, so
            // a later answer still at 3 does not show it again.
            popupTitle.value = serverPopupTitle.ifBlank { "Zero" }
            popupMessage.value = serverPopupMessage
            popupVisible.value = true
            seenVersion.value = popupVersion
        } else if (windowReset &&
            availability.limitResetPopupEnabled &&
            availability.limitResetPopupMessage.isNotBlank()
        ) {
            // Show the limit reset notice only once per server popup version.
            if (availability.limitResetPopupVersion > CastUsageLimits.resetPopupSeenVersion(activity)) {
                // Sets the flag that marks this dialog as the limit reset notice, then records the
                // version through CastUsageLimits so the same notice is not shown again.
                limitPopupVisible.value = true
                popupTitle.value = availability.limitResetPopupTitle.ifBlank { "Zero" }
                popupMessage.value = availability.limitResetPopupMessage
                popupVisible.value = true
                CastUsageLimits.markResetPopupSeen(activity, availability.limitResetPopupVersion)
            }
        }
        // While disabled, both status lines show the server's message, so every section explains
        // why actions are blocked.
        if (!readAppEnabled(appEnabled)) {
            statusMessage.value = message
            remoteStatus.value = message
        }
    }

    /**
     * On a forced update, opens the server URL in a view intent. runCatching swallows any error
     * from parsing or starting the activity, so a bad URL or no app to open it leaves the dialog
     * as it is.
     */
    private fun openDownloadLink(
        activity: MainActivity,
        updateRequired: MutableState<Boolean>,
        serverUpdateUrl: MutableState<String>,
        popupVisible: MutableState<Boolean>,
        limitPopupVisible: MutableState<Boolean>,
    ) {
        if (readUpdateRequired(updateRequired)) {
            runCatching {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(readServerUpdateUrl(serverUpdateUrl))),
                )
            }
        } else {
            popupVisible.value = false
            limitPopupVisible.value = false
        }
    }

    /**
     * Runs the app status refresh and then publishes this device's presence and UID. appEnabled
     * changes only when that refresh's callback runs, so the check below may still see the value
     * from before this refresh.
     */
    private fun ensureRemoteReady(
        appRefresh: () -> Unit,
        preferences: CastPreferences,
        appEnabled: MutableState<Boolean>,
        serverMessage: MutableState<String>,
        remoteStatus: MutableState<String>,
        isPublishingUid: MutableState<Boolean>,
        activity: MainActivity,
        trustRefresh: () -> Unit,
        localUid: MutableState<String>,
    ) {
        appRefresh()
        if (!readAppEnabled(appEnabled)) {
            remoteStatus.value = readServerMessage(serverMessage)
            return
        }
        // Returns while a publish or search is in progress, so taps during publishing do not start
        // a second one.
        if (readPublishingUid(isPublishingUid)) {
            return
        }
        isPublishingUid.value = true
        remoteStatus.value = "Publishing UID..."
        // Sends the local id, the UID suffix and the local trusted device ids. On success the UID
        // is built again, the busy flag is cleared and the trusted list is reloaded, in that
        // order, all on the main thread.
        SupabaseRemoteRegistry.refreshPresence(
            CastRuntime.localDeviceId,
            preferences.remoteUidSuffix,
            CastRuntime.trustedDeviceIds(),
            { message: String ->
                activity.runOnUiThread {
                    localUid.value =
                        SupabaseRemoteRegistry.uidForDevice(
                            CastRuntime.localDeviceId,
                            preferences.remoteUidSuffix,
                        )
                    isPublishingUid.value = false
                    remoteStatus.value = message
                    trustRefresh()
                }
            },
            { error: String ->
                activity.runOnUiThread {
                    isPublishingUid.value = false
                    remoteStatus.value = error
                }
            },
        )
    }

    /**
     * Looks up the typed UID on the server. The result replaces the whole remote list: a match
     * leaves one entry, and no match or an error leaves the list as it was before for errors and
     * empty for no match.
     */
    private fun searchUidOnClick(
        preferences: CastPreferences,
        appEnabled: MutableState<Boolean>,
        serverMessage: MutableState<String>,
        remoteStatus: MutableState<String>,
        isPublishingUid: MutableState<Boolean>,
        uidInput: MutableState<String>,
        activity: MainActivity,
        deviceItems: SnapshotStateList<CastDevice>,
    ) {
        if (appEnabled.value) {
            isPublishingUid.value = true
            remoteStatus.value = "Searching UID..."
            SupabaseRemoteRegistry.searchDeviceByUid(
                uidInput.value,
                CastRuntime.localDeviceId,
                preferences.remoteUidSuffix,
                { result: CastDevice? ->
                    activity.runOnUiThread {
                        deviceItems.clear()
                        result?.let {
                            deviceItems.add(it)
                            remoteStatus.value = "${it.name} found."
                        }
                            ?: run { remoteStatus.value = "No remote device found for this UID." }
                        isPublishingUid.value = false
                    }
                },
                { error: String ->
                    activity.runOnUiThread {
                        remoteStatus.value = error
                        isPublishingUid.value = false
                    }
                },
            )
        } else {
            remoteStatus.value = serverMessage.value
        }
    }

    /**
     * Starts a local cast after the enabled check. Premium users go straight to launch. Others
     * first refresh the free quota on a background thread and cast only if time remains. High
     * quality is honoured only for premium users, so a free user asking for high quality is sent
     * with false.
     */
    private fun requestLocalCast(
        activity: MainActivity,
        appEnabled: MutableState<Boolean>,
        serverMessage: MutableState<String>,
        statusMessage: MutableState<String>,
        freeQuotaStatus: MutableState<String>,
        device: CastDevice,
        highQuality: Boolean,
    ) {
        if (!readAppEnabled(appEnabled)) {
            statusMessage.value = readServerMessage(serverMessage)
            return
        }
        // Both paths go through this lambda, so the status text and the quality rule are the same
        // either way.
        val launch: () -> Unit = {
            statusMessage.value = "Sending request to ${device.name}..."
            val allowHighQuality = highQuality && SubscriptionManager.isPremium(activity)
            CastRuntime.requestCast(
                device,
                allowHighQuality,
            ) { message: String ->
                activity.runOnUiThread { statusMessage.value = message }
            }
        }
        if (SubscriptionManager.isPremium(activity)) {
            launch()
        } else {
            statusMessage.value = "Checking free casting time..."
            // FreeCastingQuota.refresh is called off the main thread; its result is only acted on
            // inside runOnUiThread.
            thread(name = "free-quota-start-check") {
                val remaining = FreeCastingQuota.refresh(activity)
                activity.runOnUiThread {
                    // A remaining value of 0 or below blocks the cast and shows the quota text.
                    // Any positive value updates the quota line and starts the cast.
                    if (remaining <= 0L) {
                        statusMessage.value = FreeCastingQuota.statusText(activity)
                    } else {
                        freeQuotaStatus.value = FreeCastingQuota.statusText(activity)
                        launch()
                    }
                }
            }
        }
    }

    /**
     * Sends a remote cast request to the server for premium users only, with a short per-device
     * block against repeats. A request id in the result starts the WebRTC viewer for that device;
     * a blank id clears the block so the user can try again at once.
     */
    private fun requestRemoteCast(
        activity: MainActivity,
        preferences: CastPreferences,
        appEnabled: MutableState<Boolean>,
        serverMessage: MutableState<String>,
        remoteStatus: MutableState<String>,
        requestingDeviceId: MutableState<String>,
        requestTimestamp: MutableState<Long>,
        localUid: MutableState<String>,
        device: CastDevice,
        highQuality: Boolean,
    ) {
        if (!readAppEnabled(appEnabled)) {
            remoteStatus.value = readServerMessage(serverMessage)
            return
        }
        if (!SubscriptionManager.isPremium(activity)) {
            remoteStatus.value = "Premium required for long-distance casting and remote control."
            return
        }
        // elapsedRealtime keeps counting through sleep and is not changed by clock adjustments, so
        // the 8 second gap is measured on a steady clock.
        val now = SystemClock.elapsedRealtime()
        // Ignore repeated requests to the same device within 8 seconds.
        if (readRequestingDeviceId(requestingDeviceId) == device.id &&
            now - readRequestTimestamp(requestTimestamp) < 8_000L
        ) {
            remoteStatus.value = "Already connecting to ${device.name}..."
            return
        }
        // Recorded before the request goes out, so a second tap within 8 seconds, for example at
        // 3000 ms after the first, gets the "Already connecting" text. A different device is not
        // blocked.
        requestingDeviceId.value = device.id
        requestTimestamp.value = now
        remoteStatus.value = "Sending remote request to ${device.name}..."
        // The sender name joins manufacturer and model; if both are blank, "Android device" is
        // sent.
        SupabaseRemoteRegistry.sendRemoteCastRequest(
            device.id,
            device.address,
            CastRuntime.localDeviceId,
            readLocalUid(localUid),
            "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank {
                "Android device"
            },
            highQuality,
            preferences.qualitySettings(
                SubscriptionManager.isPremium(activity),
            ),
        ) { result: RemoteRequestSendResult ->
            activity.runOnUiThread { remoteStatus.value = result.message }
            // A request id means the server accepted the request, so the block stays in place
            // until its 8 seconds run out.
            if (result.requestId.isNotBlank()) {
                RemoteWebRtcRuntime.startViewer(activity, device.id, result.requestId)
            } else {
                activity.runOnUiThread {
                    requestingDeviceId.value = ""
                    requestTimestamp.value = 0L
                }
            }
        }
    }

    /**
     * Clears the nearby list and starts local discovery with two callbacks: found and lost. Each
     * found device is shown at once without Quick Cast, and a background thread then asks the
     * server whether it is trusted and turns Quick Cast on if so.
     */
    internal fun onDiscoveryClick(
        nearbyDevices: SnapshotStateList<CastDevice>,
        appEnabled: MutableState<Boolean>,
        serverMessage: MutableState<String>,
        statusMessage: MutableState<String>,
        isScanning: MutableState<Boolean>,
        activity: MainActivity,
        localUid: MutableState<String>,
    ) {
        if (!readAppEnabled(appEnabled)) {
            statusMessage.value = readServerMessage(serverMessage)
            return
        }
        // Old results are dropped so the list only shows devices reported by this scan.
        nearbyDevices.clear()
        isScanning.value = true
        statusMessage.value = "Scanning nearby..."
        CastRuntime.startDiscovery(
            { castDevice: CastDevice ->
                activity.runOnUiThread {
                    // Every report starts with canQuickCast false, so a device reported again
                    // loses its Quick Cast mark until the server check below confirms it again.
                    val item =
                        castDevice.copy(
                            canQuickCast = false,
                        )
                    val existing =
                        nearbyDevices.indexOfFirst {
                            it.id == castDevice.id
                        }
                    if (existing >= 0) {
                        nearbyDevices[existing] = item
                    } else {
                        nearbyDevices.add(item)
                    }
                    // The count drives the wording: 1 gives "1 nearby device.", 3 gives "3 nearby
                    // devices.".
                    statusMessage.value = "${nearbyDevices.size} nearby device${if (nearbyDevices.size == 1) "" else "s"}."
                }
                // Quick Cast trust is confirmed by the server off the main thread.
                thread(name = "server-trust-${castDevice.id}") {
                    // One thread is started for each found report, and the server check blocks on
                    // that thread, not the main thread.
                    if (SupabaseRemoteRegistry.isRemoteQuickCastTrusted(
                            CastRuntime.localDeviceId,
                            castDevice.id,
                            readLocalUid(localUid),
                        )
                    ) {
                        activity.runOnUiThread {
                            val index =
                                nearbyDevices.indexOfFirst {
                                    it.id == castDevice.id
                                }
                            // The device may have been lost while the check ran; then nothing is
                            // changed.
                            if (index >= 0) {
                                nearbyDevices[index] =
                                    nearbyDevices[index].copy(
                                        canQuickCast = true,
                                    )
                            }
                        }
                    }
                }
            },
            { deviceId: String ->
                activity.runOnUiThread {
                    nearbyDevices.removeAll { it.id == deviceId }
                    // When the last device is lost, the text goes back to "Scanning nearby...";
                    // otherwise it shows the new count.
                    statusMessage.value = if (nearbyDevices.isEmpty()) "Scanning nearby..." else "${nearbyDevices.size} nearby device${if (nearbyDevices.size == 1) "" else "s"}."
                }
            },
        )
    }

    /**
     * Runs after the share runtime prepares for a QR scan. On success the paired peer is cleared
     * and the scanner activity is launched through the activity's result launcher; on failure the
     * runtime's error text, or a fixed text, is shown.
     */
    private fun onQrResult(
        result: Result<Unit>,
        activity: MainActivity,
        pairedPeer: MutableState<SharePeer?>,
        shareStatus: MutableState<String>,
    ) {
        result
            .onSuccess {
                pairedPeer.value = null
                try {
                    activity.shareQrScanLauncher.launch(
                        Intent(activity, ZeroQrScannerActivity::class.java),
                    )
                } catch (e: ActivityNotFoundException) {
                    // Catching the missing activity keeps the failed launch from crashing the
                    // screen and tells the user instead.
                    shareStatus.value = "QR scanner is not available on this device."
                }
            }.onFailure { error ->
                shareStatus.value =
                    error.message ?: "Could not close the previous connection. Try again."
            }
    }

    /**
     * Chooses the peer in the runtime, stores it for the screen and reports the connection through
     * the shared handler, which also clears pairing because of "connected with".
     */
    private fun onSharePeerChosen(
        shareMessage: (String) -> Unit,
        pairedPeer: MutableState<SharePeer?>,
        value: SharePeer,
    ) {
        ZeroFileShareRuntime.choosePeer(value)
        pairedPeer.value = value
        shareMessage("Connected with ${value.name}.")
    }

    /**
     * The peer is chosen and the pair kept alive before the system file picker opens, so leaving
     * the app for the picker does not drop the connection. The chosen files come back through the
     * activity's shareFilePicker launcher.
     */
    private fun onSharePeerPicker(
        activity: MainActivity,
        pairedPeer: MutableState<SharePeer?>,
        value: SharePeer,
        mimeTypes: Array<String>,
    ) {
        ZeroFileShareRuntime.choosePeer(value)
        pairedPeer.value = value
        ZeroFileShareRuntime.keepPairAliveForExternalPicker()
        activity.shareFilePicker.launch(mimeTypes)
    }

    /**
     * The runtime is told first; then the screen drops the peer and the status goes back to ready.
     */
    private fun onDisconnectSelected(
        shareMessage: (String) -> Unit,
        pairedPeer: MutableState<SharePeer?>,
    ) {
        ZeroFileShareRuntime.disconnectSelected()
        pairedPeer.value = null
        shareMessage("Ready for Wi-Fi sharing.")
    }

    /**
     * Prepares a receiving QR after the readiness checks. The label in the message follows the
     * choice: 5 GHz when asked for, otherwise "2.4 GHz" on Android Q and later and "local Wi-Fi"
     * on older versions.
     */
    private fun onReceiveToggle(
        activity: MainActivity,
        shareMessage: (String) -> Unit,
        pairing: MutableState<Boolean>,
        isShareReceiving: MutableState<Boolean>,
        qrPayload: MutableState<String>,
        shareStatus: MutableState<String>,
        fiveGhz: Boolean,
    ) {
        // Before a new code is made, pairing, receive mode and the old QR are cleared so nothing
        // from a previous attempt is shown.
        if (activity.ensureDirectSharingReady()) {
            pairing.value = false
            isShareReceiving.value = false
            qrPayload.value = ""
            shareMessage(
                "Preparing ${
                    if (fiveGhz) {
                        "5 GHz"
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        "2.4 GHz"
                    } else {
                        "local Wi-Fi"
                    }
                } sharing QR...",
            )
            // The runtime returns the QR text in a Result; onSharingQrResult applies it on the
            // main thread.
            ZeroFileShareRuntime.preparePairingPayload(fiveGhz) { result: Result<String> ->
                onSharingQrResult(activity, qrPayload, isShareReceiving, shareMessage, result)
            }
        } else {
            pairing.value = false
            shareStatus.value = "Complete the required controls to receive with direct sharing."
        }
    }

    /**
     * On success the QR text is stored and receive mode turns on, so the screen shows the code. On
     * failure receive mode stays off and the error goes through the shared handler.
     */
    private fun onSharingQrResult(
        activity: MainActivity,
        qrPayload: MutableState<String>,
        isShareReceiving: MutableState<Boolean>,
        shareMessage: (String) -> Unit,
        result: Result<String>,
    ) {
        activity.runOnUiThread {
            result
                .onSuccess {
                    qrPayload.value = it
                    isShareReceiving.value = true
                }.onFailure { error ->
                    isShareReceiving.value = false
                    shareMessage(
                        error.message ?: "Could not create the sharing QR. Try Receive again.",
                    )
                }
        }
    }

    /**
     * Hosts a local P2P group after the readiness checks, first clearing old radar peers, pairing,
     * receive mode and the QR.
     */
    private fun onCreateRadarGroup(
        activity: MainActivity,
        radarPeers: SnapshotStateList<ShareRadarPeer>,
        pairing: MutableState<Boolean>,
        isShareReceiving: MutableState<Boolean>,
        qrPayload: MutableState<String>,
        shareStatus: MutableState<String>,
    ) {
        if (activity.ensureDirectSharingReady()) {
            radarPeers.clear()
            pairing.value = false
            isShareReceiving.value = false
            qrPayload.value = ""
            ZeroFileShareRuntime.startRadarCreate()
        } else {
            shareStatus.value =
                "Complete the required controls to create a local P2P group."
        }
    }

    /**
     * Pairing is set before the connect call, so the spinner shows at once. The connect runtime's
     * later messages reach handleTransferMessage, whose keywords clear it.
     */
    private fun onRadarPeerChosen(
        shareMessage: (String) -> Unit,
        pairing: MutableState<Boolean>,
        value: ShareRadarPeer,
    ) {
        pairing.value = true
        shareMessage("Connecting to ${value.name} over local P2P...")
        ZeroFileShareRuntime.connectRadarPeer(value)
    }
}
