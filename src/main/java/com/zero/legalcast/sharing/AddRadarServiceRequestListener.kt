/*
 * Chains the next P2P step: on success it starts service discovery with a DiscoverRetryListener,
 * and on failure it calls startWifiDirectDiscovery again instead.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

class AddRadarServiceRequestListener(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val shareManager: FileShareManager,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        manager.discoverServices(channel, DiscoverRetryListener(shareManager, manager, channel))
    }

    override fun onFailure(reason: Int) = shareManager.startWifiDirectDiscovery(manager, channel)
}
