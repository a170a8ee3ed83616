package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

/** Hands the device itself on, where the class below hands on its id. */
internal fun forgetRemoteDevice(onForget: (CastDevice) -> Unit, device: CastDevice) = onForget(device)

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
