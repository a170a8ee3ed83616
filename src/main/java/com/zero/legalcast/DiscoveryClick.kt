package com.zero.legalcast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Packages the captured list, states and activity into a no-argument function. Each call forwards
 * them unchanged to onDiscoveryClick and returns its result.
 */
class DiscoveryClick(
    private val nearbyDevices: SnapshotStateList<*>,
    private val appEnabled: MutableState<*>,
    private val serverMessage: MutableState<*>,
    private val statusMessage: MutableState<*>,
    private val isScanning: MutableState<*>,
    private val activity: MainActivity,
    private val localUid: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any {
        return MainActivityContentHandlers.onDiscoveryClick(
            nearbyDevices = nearbyDevices,
            appEnabled = appEnabled,
            serverMessage = serverMessage,
            statusMessage = statusMessage,
            isScanning = isScanning,
            activity = activity,
            localUid = localUid,
        )
    }
}
