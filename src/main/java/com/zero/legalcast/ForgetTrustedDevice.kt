package com.zero.legalcast

import com.zero.legalcast.signaling.TrustedDevice

internal class ForgetTrustedDevice(
    private val onForgetDevice: (String) -> Unit,
    private val device: TrustedDevice,
) : () -> Unit {
    /**
     * Forwards the TrustedDevice id string, not the object.
     */
    override fun invoke() {
        onForgetDevice(device.id)
    }
}
