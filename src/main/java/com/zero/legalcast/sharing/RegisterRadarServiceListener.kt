/*
 * Chains two P2P calls. Once the earlier request succeeds, the DNS-SD service is added as a local
 * service, and AddServiceStatusListener reports any failure of that add. A failure of the earlier
 * request is ignored here.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo

class RegisterRadarServiceListener(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val service: WifiP2pDnsSdServiceInfo,
    private val shareManager: FileShareManager,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = manager.addLocalService(
        channel,
        service,
        AddServiceStatusListener(shareManager),
    )

    override fun onFailure(reason: Int) = Unit
}
