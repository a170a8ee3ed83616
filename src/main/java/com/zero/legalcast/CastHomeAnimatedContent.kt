/*
 * Builds the scrollable body for the selected tab of the casting home screen, as an extension on
 * AnimatedContentScope so it is called inside an AnimatedContent transition. All data arrives as
 * parameters, and user actions are handed to callback lambdas. The only state this code writes is
 * remoteControlRequestedState, set whenever a device card's connect action fires. Each pass builds
 * one LazyColumn: a settings top bar on every tab except Profile, then a paused-service banner
 * when the app is disabled, then the items for activeTab. The Discovery tab splits remoteDevices
 * by canQuickCast into sections whose item keys carry section prefixes, so one device can appear
 * in more than one section.
 */
package com.zero.legalcast

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer
import com.zero.legalcast.signaling.StreamMetrics
import com.zero.legalcast.signaling.TrustedDevice

/**
 * Content of the home screen's tab transition: one lazy list per selected tab.
 */
@Suppress("FunctionName")
@Composable
internal fun AnimatedContentScope.CastHomeAnimatedContent(
    activeTab: ZeroNavTab,
    horizontalContentPadding: Dp,
    compactLayout: Boolean,
    onOpenSettings: () -> Unit,
    appEnabled: Boolean,
    appAvailabilityMessage: String,
    myRemoteUid: String,
    onCopyUid: () -> Unit,
    remoteControlPremium: Boolean,
    preferences: CastPreferences,
    selectedTabState: MutableState<ZeroNavTab>,
    onOpenKeepAliveSettings: () -> Unit,
    remoteSyncing: Boolean,
    onRefreshRemoteDevices: () -> Unit,
    liveMetrics: StreamMetrics,
    freeCastingStatus: String,
    status: String,
    remoteStatus: String,
    searchUid: String,
    onSearchUidChange: (String) -> Unit,
    onSearchRemoteUid: () -> Unit,
    onStartDiscovery: () -> Unit,
    scanning: Boolean,
    screenSharingActive: Boolean,
    onStopScreenSharing: () -> Unit,
    remoteDevices: List<CastDevice>,
    onRequestRemoteCast: (CastDevice, Boolean) -> Unit,
    devices: List<CastDevice>,
    trustedDevices: List<TrustedDevice>,
    onRequestCast: (CastDevice, Boolean) -> Unit,
    onForgetDevice: (String) -> Unit,
    onForgetRemoteDevice: (String) -> Unit,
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
    profileAuthMessage: String,
    onGoogleSignIn: () -> Unit,
    context: Context,
    remoteControlRequestedState: MutableState<Boolean>,
    showPremiumBanner: () -> Unit,
    remoteControlReadyState: MutableState<Boolean>
) {
                        // Horizontal padding comes from the caller. Top padding is 12dp in the
                        // compact layout and 18dp otherwise, bottom padding is a fixed 24dp, and
                        // 18dp separates consecutive items. For example, in a compact layout the
                        // first row starts 12dp below the list's top edge.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                start = horizontalContentPadding,
                                top = if (compactLayout) 12.dp else 18.dp,
                                end = horizontalContentPadding,
                                bottom = 24.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(18.dp)
                        ) {
                            // Profile gets no separate settings entry because ProfileItem
                            // receives onOpenSettings itself.
                            if (activeTab != ZeroNavTab.Profile) {
                                // CastHomeTopBarItem returns the item body rather than emitting UI
                                // itself. The cast passes that result as the content of item(), so
                                // it must produce a lambda with a LazyItemScope receiver.
                                item(content = CastHomeTopBarItem(onOpenSettings) as @Composable LazyItemScope.() -> Unit)
                            }
                            // A disabled app adds the paused banner with appAvailabilityMessage,
                            // but the tab's own items are still added below it.
                            if (!appEnabled) {
                                item { ServicePausedItem(appAvailabilityMessage) }
                            }
                            // The items that follow depend only on activeTab. The rows added above
                            // are shared across tabs.
                            when (activeTab) {
                                ZeroNavTab.Home -> {
                                    // HeroUidItem receives myRemoteUid for display; copying is
                                    // left to onCopyUid and opening settings to onOpenSettings.
                                    item { HeroUidItem(myRemoteUid, onCopyUid = onCopyUid, onOpenSettings = onOpenSettings) }
                                    item {
                                        // The MutableState objects are passed themselves, not
                                        // their values, so the card can read and change the
                                        // caller's remote-control flags and selected tab.
                                        PremiumCardItem(
                                            remoteSyncing = remoteSyncing,
                                            onRefreshRemoteDevices = onRefreshRemoteDevices,
                                            remoteControlPremium = remoteControlPremium,
                                            preferences = preferences,
                                            remoteControlRequested = remoteControlRequestedState,
                                            showPremiumBanner = showPremiumBanner,
                                            remoteControlReady = remoteControlReadyState,
                                            selectedTab = selectedTabState,
                                            onOpenKeepAliveSettings = onOpenKeepAliveSettings
                                        )
                                    }
                                    item {
                                        // Metrics and the three status strings are only passed for
                                        // display here. New values reach this card when the caller
                                        // recomposes the list.
                                        LiveMetricsCard(
                                            metrics = liveMetrics,
                                            freeCastingStatus = freeCastingStatus,
                                            status = status,
                                            remoteStatus = remoteStatus
                                        )
                                    }
                                    // The same onOpenKeepAliveSettings callback is also given to
                                    // PremiumCardItem above, so both cards trigger the same
                                    // action.
                                    item { KeepAliveCard(onOpenKeepAliveSettings) }
                                }
                                ZeroNavTab.Discovery -> {
                                    item {
                                        // Arguments are positional, so their order must match
                                        // DiscoverySearchCard's parameter list.
                                        DiscoverySearchCard(searchUid, onSearchUidChange, remoteControlPremium, onSearchRemoteUid, showPremiumBanner)
                                    }
                                    item {
                                        // ScanControls returns a function of LazyItemScope, which
                                        // is called at once with this item's scope. Its six
                                        // arguments are positional, and scanning and remoteSyncing
                                        // are both Boolean, so swapping them would still compile.
                                        ScanControls(
                                            screenSharingActive,
                                            onStopScreenSharing,
                                            onStartDiscovery,
                                            onRefreshRemoteDevices,
                                            scanning,
                                            remoteSyncing
                                        )(this)
                                    }
                                    item { SectionTitle("Trusted Devices") }
                                    // remoteDevices is split by canQuickCast. With devices A and B
                                    // quick-castable and C not, this section lists A and B and
                                    // Recent Devices lists C, so each remote device lands in
                                    // exactly one of these two sections.
                                    val quickCastDevices = remoteDevices.filter { it.canQuickCast }
                                    if (quickCastDevices.isEmpty()) {
                                        // This message appears only when no remote device is
                                        // quick-castable, even if other sections have entries.
                                        item { EmptyState("No trusted devices nearby. Scan, show QR, then verify both devices.") }
                                    } else {
                                        // LazyColumn keys must be unique across the whole list.
                                        // The section prefix keeps an id that also appears under
                                        // Trusted & Paired from clashing, but two entries with the
                                        // same id inside this section would still collide. On
                                        // connect, the remote-control choice is written to
                                        // remoteControlRequestedState before onRequestRemoteCast
                                        // runs, so the flag already holds it when the request
                                        // starts.
                                        items(quickCastDevices, key = { "trusted_remote_${it.id}" }) { device ->
                                            CastDeviceCard(
                                                device = device,
                                                premium = remoteControlPremium,
                                                onUnavailable = showPremiumBanner,
                                                onConnect = { withRemoteControl ->
                                                    remoteControlRequestedState.value = withRemoteControl
                                                    onRequestRemoteCast(device, withRemoteControl)
                                                }
                                            )
                                        }
                                    }
                                    item { SectionTitle("Available Devices") }
                                    // devices is shown as given, without filtering. These cards
                                    // request through onRequestCast rather than the remote path,
                                    // and they also receive trustedDevices.
                                    if (devices.isEmpty()) {
                                        item { EmptyState("No automatic Yggdrasil peers yet. LAN devices still show here when discovery is available.") }
                                    } else {
                                        // The available_ prefix stays distinct from saved_ even
                                        // when a CastDevice and a TrustedDevice share an id.
                                        // Connecting records the remote-control choice before
                                        // onRequestCast is called, and forgetting uses the same
                                        // onForgetDevice callback as the saved rows below.
                                        items(devices, key = { "available_${it.id}" }) { device ->
                                            AvailableDeviceCard(
                                                device = device,
                                                trustedDevices = trustedDevices,
                                                onConnect = { withRemoteControl ->
                                                    remoteControlRequestedState.value = withRemoteControl
                                                    onRequestCast(device, withRemoteControl)
                                                },
                                                onForget = onForgetDevice
                                            )
                                        }
                                    }
                                    item { SectionTitle("Recent Devices") }
                                    // This is the complement of the Trusted Devices filter, so the
                                    // two sections together cover every entry of remoteDevices
                                    // once.
                                    val recentRemoteDevices = remoteDevices.filterNot { it.canQuickCast }
                                    if (recentRemoteDevices.isEmpty()) {
                                        // This message shows only when every remote device is
                                        // quick-castable or the list is empty.
                                        item { EmptyState("No recent remote devices. UID results and signaling ping history will appear here after scans or searches.") }
                                    } else {
                                        // Connecting works as on the trusted cards: the flag is
                                        // written first, then onRequestRemoteCast receives this
                                        // device and the same choice.
                                        items(recentRemoteDevices, key = { "recent_remote_${it.id}" }) { device ->
                                            RemoteDeviceCard(
                                                device = device,
                                                premium = remoteControlPremium,
                                                onUnavailable = showPremiumBanner,
                                                onConnect = { withRemoteControl ->
                                                    remoteControlRequestedState.value = withRemoteControl
                                                    onRequestRemoteCast(device, withRemoteControl)
                                                }
                                            )
                                        }
                                    }
                                    item { SectionTitle("Trusted & Paired Devices") }
                                    // Every device kept here also passed the quick-cast filter, so
                                    // it appears both under Trusted Devices and here. With A on
                                    // platform "REMOTE" and B on another platform, both
                                    // quick-castable, only A is listed here.
                                    val pairedRemoteDevices = remoteDevices.filter { device ->
                                        device.platform == "REMOTE" && device.canQuickCast
                                    }
                                    // The empty message shows only when both lists are empty. If
                                    // either has entries, only the non-empty one adds rows and no
                                    // message appears.
                                    if (trustedDevices.isEmpty() && pairedRemoteDevices.isEmpty()) {
                                        item { EmptyState("No paired remote devices yet. Add a local QR/NFC device above or search a remote UID from Discovery.") }
                                    } else {
                                        // Saved remote entries are forgotten through
                                        // onForgetRemoteDevice with the device id, while the local
                                        // trusted rows below use onForgetDevice. This card is
                                        // built without connect or premium arguments.
                                        items(pairedRemoteDevices, key = { "saved_remote_${it.id}" }) { device ->
                                            RemoteDeviceCard(device = device, onForget = { onForgetRemoteDevice(device.id) })
                                        }
                                        // The saved_ prefix differs from saved_remote_, so a
                                        // TrustedDevice and a remote device with the same id keep
                                        // distinct keys.
                                        items(trustedDevices, key = { "saved_${it.id}" }) { saved ->
                                            SavedDeviceRow(name = saved.name, onForget = { onForgetDevice(saved.id) })
                                        }
                                    }
                                }
                                // SharingPanelItem takes its 27 arguments by position. They
                                // include two Strings, two Longs, several Booleans and several
                                // no-argument lambdas, so a changed parameter order could still
                                // compile while sending values to the wrong slots, for example
                                // swapping the sent and received signal times.
                                ZeroNavTab.Sharing -> {
                                                        // The whole sharing screen is emitted as a single
                                                        // lazy item. Peers and history are laid out inside
                                                        // SharingPanelItem rather than as separate rows of
                                                        // this list.
                                                        item(
                                        content = SharingPanelItem(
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
                                            onSetShareTransfersPaused
                                        ) as @Composable LazyItemScope.() -> Unit
                                    )
                                }
                                // Profile is the only tab without the settings entry above, and it
                                // passes the Context through for ProfileItem.
                                ZeroNavTab.Profile -> {
                                    // With the app enabled, the Profile list holds just this one
                                    // row; with it disabled, the paused banner comes first.
                                    item {
                                        ProfileItem(
                                            onOpenSettings = onOpenSettings,
                                            profileAuthMessage = profileAuthMessage,
                                            onGoogleSignIn = onGoogleSignIn,
                                            context = context
                                        )
                                    }
                                }
                            }
                        }
}
