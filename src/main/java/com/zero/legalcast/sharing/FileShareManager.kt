package com.zero.legalcast.sharing

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Pairs with nearby phones (QR Wi-Fi or local P2P) and moves files over TCP port 45657. */
class FileShareManager(
    private val context: Context,
    private val localId: String,
    private val localName: String,
    private var onPeer: (SharePeer) -> Unit,
    var onPaired: (SharePeer) -> Unit,
    private var onDisconnected: (SharePeer) -> Unit,
    var onStatus: (String) -> Unit,
    private var onSignal: (String) -> Unit,
    private var onRadarPeer: (ShareRadarPeer) -> Unit,
) {
    val peers = ConcurrentHashMap<String, SharePeer>()
    val pairedPeers = ConcurrentHashMap<String, SharePeer>()
    val directWifiCallbacks = ConcurrentHashMap<String, ConnectivityManager.NetworkCallback>()
    val pairingGeneration = AtomicLong()

    @Volatile var radarSessionActive = false

    @Volatile var radarCreateMode = false

    fun start(): Unit = TODO("sharing")

    fun refresh(): Unit = TODO("sharing")

    fun updateCallbacks(
        onPeer: (SharePeer) -> Unit,
        onPaired: (SharePeer) -> Unit,
        onDisconnected: (SharePeer) -> Unit,
        onStatus: (String) -> Unit,
        onSignal: (String) -> Unit,
        onRadarPeer: (ShareRadarPeer) -> Unit,
    ): Unit = TODO("sharing")

    fun preparePairingPayload(fiveGhz: Boolean, onReady: (Result<String>) -> Unit): Unit = TODO("sharing")

    fun prepareForQr(onReady: (Result<Unit>) -> Unit): Unit = TODO("sharing")

    fun checkFiveGhzSharingSupport(onReady: (Result<Unit>) -> Unit): Unit = TODO("sharing")

    fun connectPairingPayload(payload: String): SharePeer? = TODO("sharing")

    fun startRadarCreate(): Unit = TODO("sharing")

    fun startRadarDiscovery(): Unit = TODO("sharing")

    fun startWifiDirectDiscovery(manager: WifiP2pManager, channel: WifiP2pManager.Channel): Unit = TODO("sharing")

    fun connectRadarPeer(peer: ShareRadarPeer): Unit = TODO("sharing")

    fun stopRadarDiscovery(): Unit = TODO("sharing")

    fun currentPairedPeer(selectedId: String?): SharePeer? = TODO("sharing")

    fun markPeerSeen(peer: SharePeer): Unit = TODO("sharing")

    fun sendTcpPair(
        peer: SharePeer,
        fileToken: String,
        primaryNetwork: Network?,
        fallbackPeerAddresses: List<String>,
        onSuccess: (SharePeer) -> Unit,
        onFailure: () -> Unit,
    ): Unit = TODO("sharing")

    fun sendFiles(peer: SharePeer, uris: List<Uri>): Unit = TODO("sharing")

    fun setTransfersPaused(paused: Boolean): Unit = TODO("sharing")

    fun keepPairAliveForExternalPicker(): Unit = TODO("sharing")

    fun pulseControlSignalsFromService(): Boolean = TODO("sharing")

    fun hasActivePairs(): Boolean = TODO("sharing")

    fun disconnectPeer(peer: SharePeer?): Unit = TODO("sharing")

    fun cancelPairing(): Unit = TODO("sharing")

    fun shouldFallbackToAutoBand(reason: Int): Boolean = TODO("sharing")

    fun p2pFailureReason(reason: Int): String = TODO("sharing")

    fun wifiGatewayFor(connectivity: ConnectivityManager, network: Network): String = TODO("sharing")

    fun hotspotHostCandidates(connectivity: ConnectivityManager, network: Network): List<String> = TODO("sharing")
}

/** Creates the local P2P group once the QR network is closed, and registers its app service. */
internal fun startRadarCreateAfterQrClosedCreateGroup(
    shareManager: FileShareManager,
    manager: WifiP2pManager,
    channel: WifiP2pManager.Channel,
    preferFiveGhz: Boolean,
): Unit = TODO("sharing")
