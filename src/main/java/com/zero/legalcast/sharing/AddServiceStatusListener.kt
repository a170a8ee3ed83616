/*
 * Success needs no action; any failure code reports through onStatus that the group runs without
 * app discovery.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

class AddServiceStatusListener(
    private val shareManager: FileShareManager,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = Unit
    override fun onFailure(reason: Int) = shareManager.onStatus("Local P2P group started, but app discovery is unavailable.")
}
