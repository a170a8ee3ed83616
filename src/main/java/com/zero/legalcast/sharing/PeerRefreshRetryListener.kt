/*
 * If a peer refresh fails, it falls back to restarting Wi-Fi Direct discovery; success needs no
 * further action.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

class PeerRefreshRetryListener(
    private val shareManager: FileShareManager,
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = Unit
    override fun onFailure(reason: Int) = shareManager.startWifiDirectDiscovery(manager, channel)
}
