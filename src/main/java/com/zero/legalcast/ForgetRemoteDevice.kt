package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

internal class ForgetRemoteDevice(
    private val onForgetRemoteDevice: (String) -> Unit,
    private val device: CastDevice,
) : () -> Unit {
    /**
     * Passes device.id only; the CastDevice itself is not forwarded.
     */
    override fun invoke() {
        onForgetRemoteDevice(device.id)
    }
}
