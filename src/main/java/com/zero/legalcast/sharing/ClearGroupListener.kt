/*
 * Accepts both outcomes of a P2P action and does nothing.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

class ClearGroupListener : WifiP2pManager.ActionListener {
    override fun onSuccess() = Unit

    override fun onFailure(reason: Int) = Unit
}
