package com.zero.legalcast

import com.zero.legalcast.signaling.TrustedDevice

/** Hands the device itself on, where the class below hands on its id. */
internal fun forgetTrustedDevice(onForget: (TrustedDevice) -> Unit, device: TrustedDevice) = onForget(device)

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
