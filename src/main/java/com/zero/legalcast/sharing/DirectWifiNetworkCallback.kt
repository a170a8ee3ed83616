/*
 * Follows one requested direct Wi-Fi network for a single pairing attempt. Each attempt is
 * identified by the generation captured at construction and by this instance being the callback
 * stored under the peer id. When the network appears, the process is bound to it, a host is picked
 * and a TCP pair request is sent with fallback addresses. Pairing results are applied only if the
 * generation still matches. Unavailable and lost events drop the stored callback and the process
 * binding, then report status.
 */
package com.zero.legalcast.sharing

import android.net.ConnectivityManager
import android.net.Network

class DirectWifiNetworkCallback(
    private val generation: Long,
    private val shareManager: FileShareManager,
    private val peer: SharePeer,
    private val connectivity: ConnectivityManager,
    private val token: String,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Ignore callbacks from a superseded pairing attempt or a replaced callback.
        if (generation != shareManager.pairingGeneration.get() || shareManager.directWifiCallbacks.get(peer.id) !== this) return
        runCatching {
            // Binding routes the process's sockets over this network, so the pair request reaches
            // the peer and not the default network.
            connectivity.bindProcessToNetwork(network)
            // Prefers the gateway of the new network as host; a blank gateway falls back to the
            // address the peer already had.
            val host = shareManager.wifiGatewayFor(connectivity, network).ifBlank { peer.address }
            val hostPeer = peer.copy(address = host)
            val hostCandidates = shareManager.hotspotHostCandidates(connectivity, network)
            // Pairing finishes later, so both callbacks re-check the generation in case a newer
            // attempt has started. On success the peer goes into peers and pairedPeers before
            // onPaired runs. A pairing failure also drops the process binding.
            shareManager.sendTcpPair(
                peer = hostPeer,
                fileToken = token,
                primaryNetwork = network,
                fallbackPeerAddresses = hostCandidates,
                onSuccess = { paired ->
                    if (generation != shareManager.pairingGeneration.get()) return@sendTcpPair
                    shareManager.peers[paired.id] = paired
                    shareManager.pairedPeers[paired.id] = paired
                    shareManager.markPeerSeen(paired)
                    shareManager.onPaired(paired)
                    shareManager.onStatus("Connected with ${paired.name} using direct Wi-Fi.")
                },
                onFailure = {
                    if (generation != shareManager.pairingGeneration.get()) return@sendTcpPair
                    runCatching { connectivity.bindProcessToNetwork(null) }
                    shareManager.onStatus("Direct Wi-Fi connected, but pairing did not finish. Keep both devices unlocked and try again.")
                },
            )
        }.onFailure {
            // An exception while binding or starting the pair request undoes the binding, so
            // traffic is no longer forced onto this network.
            runCatching { connectivity.bindProcessToNetwork(null) }
            shareManager.onStatus("Direct Wi-Fi connected, but file channel could not start. Try again.")
        }
    }

    override fun onUnavailable() {
        if (generation != shareManager.pairingGeneration.get() || shareManager.directWifiCallbacks.get(peer.id) !== this) return
        // remove(key, value) succeeds only while this instance is still stored, so only the
        // current owner unregisters itself.
        if (shareManager.directWifiCallbacks.remove(peer.id, this)) {
            runCatching { connectivity.unregisterNetworkCallback(this) }
        }
        // Unbinding runs even if the remove did not succeed, because the generation and owner
        // check above already matched.
        runCatching { connectivity.bindProcessToNetwork(null) }
        shareManager.onStatus("Direct Wi-Fi receiver was not found. Keep Receive QR open and keep both devices close, unlocked, with Wi-Fi and Location on.")
    }

    override fun onLost(network: Network) {
        // Only the stored callback is dropped, unregistered and unbound; the pairing itself stays open.
        if (generation == shareManager.pairingGeneration.get() && shareManager.directWifiCallbacks.get(peer.id) === this) {
            shareManager.directWifiCallbacks.remove(peer.id, this)
            runCatching { connectivity.unregisterNetworkCallback(this) }
            runCatching { connectivity.bindProcessToNetwork(null) }
            shareManager.onStatus("Direct Wi-Fi changed. Pair will close only if file transfer fails or you close it manually.")
        }
    }
}
