/*
 * If a discovery request fails, it restarts Wi-Fi Direct discovery through the share manager;
 * success needs no action.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

class DiscoverRetryListener(
    private val shareManager: FileShareManager,
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = Unit
    override fun onFailure(reason: Int) = shareManager.startWifiDirectDiscovery(manager, channel)
}
