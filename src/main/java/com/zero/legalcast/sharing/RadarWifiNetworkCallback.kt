/*
 * Handles a network reached for a P2P group join. When it is available, the process is bound to it
 * and a SharePeer is built from the radar peer on FILE_PORT. That peer is then paired using
 * RADAR_TOKEN. Unlike the direct Wi-Fi callback, it checks no pairing generation.
 */
package com.zero.legalcast.sharing

import android.net.ConnectivityManager
import android.net.Network

class RadarWifiNetworkCallback(
    private val connectivity: ConnectivityManager,
    private val shareManager: FileShareManager,
    private val radarPeer: ShareRadarPeer,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        runCatching {
            // Binding first makes the gateway lookup and the TCP pair request go over this
            // network.
            connectivity.bindProcessToNetwork(network)
            val fallbackCandidates = shareManager.hotspotHostCandidates(connectivity, network)
            // Address order is the network gateway, then the first hotspot host candidate, then an
            // empty string if that list is empty.
            val peer = SharePeer(
                id = radarPeer.id,
                name = radarPeer.name,
                address = shareManager.wifiGatewayFor(connectivity, network).ifBlank { fallbackCandidates.firstOrNull().orEmpty() },
                port = FileShareManager.FILE_PORT,
                platform = radarPeer.platform,
            )
            // This callback is stored under the peer id only after pairing succeeds; on failure it
            // unregisters itself and unbinds the process instead.
            shareManager.sendTcpPair(
                peer = peer,
                fileToken = FileShareManager.RADAR_TOKEN,
                primaryNetwork = network,
                fallbackPeerAddresses = fallbackCandidates,
                onSuccess = { paired ->
                    shareManager.peers[paired.id] = paired
                    shareManager.pairedPeers[paired.id] = paired
                    shareManager.radarSessionActive = true
                    shareManager.directWifiCallbacks[paired.id] = this
                    shareManager.onPaired(paired)
                    shareManager.onStatus("Connected with ${paired.name} over local P2P.")
                },
                onFailure = {
                    runCatching { connectivity.unregisterNetworkCallback(this) }
                    runCatching { connectivity.bindProcessToNetwork(null) }
                    shareManager.onStatus("Local P2P connected, but secure pairing did not finish. Try Join again.")
                },
            )
        }.onFailure {
            // An exception before the pair request leaves nothing stored under the peer id, so
            // this instance unregisters itself and drops the binding.
            runCatching { connectivity.unregisterNetworkCallback(this) }
            runCatching { connectivity.bindProcessToNetwork(null) }
            shareManager.onStatus("Local P2P connected, but the file channel could not start.")
        }
    }

    /**
     * Only reports status: nothing was bound or stored for this callback, since onAvailable did
     * not run.
     */
    override fun onUnavailable() = shareManager.onStatus("Local P2P group was not found. Keep Create open and scan again.")
}
