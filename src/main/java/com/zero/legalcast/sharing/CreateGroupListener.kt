/*
 * Handles the result of creating a local P2P group. Success marks the session active, starts
 * discovery and reports readiness. Failure either retries once without the 5GHz preference or ends
 * create mode with a reason.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

class CreateGroupListener(
    private val shareManager: FileShareManager,
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val preferFiveGhz: Boolean,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        shareManager.radarSessionActive = true
        shareManager.startWifiDirectDiscovery(manager, channel)
        shareManager.onStatus("Local P2P group ready. Nearby Zero Cast devices can join now.")
    }

    override fun onFailure(reason: Int) {
        // The retry passes preferFiveGhz = false, so a listener built with that flag cannot take
        // this branch again and loop.
        if (preferFiveGhz && shareManager.shouldFallbackToAutoBand(reason)) {
            shareManager.onStatus("5GHz group is unavailable; creating a compatible local P2P group...")
            createRadarGroup(shareManager, manager, channel, preferFiveGhz = false)
        } else {
            // This is the final failure, so create mode is switched off before the reason from
            // p2pFailureReason is shown.
            shareManager.radarCreateMode = false
            shareManager.onStatus("Local P2P group could not start: ${shareManager.p2pFailureReason(reason)}.")
        }
    }
}
