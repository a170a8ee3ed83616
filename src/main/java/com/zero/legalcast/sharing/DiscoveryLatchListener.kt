/*
 * Counts the latch down once per result, success or failure, so a thread waiting on it resumes
 * either way.
 */
package com.zero.legalcast.sharing

import android.net.wifi.p2p.WifiP2pManager

import java.util.concurrent.CountDownLatch

class DiscoveryLatchListener(
    private val discoveryLatch: CountDownLatch,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = discoveryLatch.countDown()
    override fun onFailure(reason: Int) = discoveryLatch.countDown()
}
