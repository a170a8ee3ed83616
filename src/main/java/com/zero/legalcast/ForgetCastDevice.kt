/*
 * A no-argument action that hands only the stored device's id to onForgetDevice.
 */
package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

internal class ForgetCastDevice(
    private val onForgetDevice: (String) -> Unit,
    private val device: CastDevice,
) : () -> Unit {
    override fun invoke() {
        onForgetDevice(device.id)
    }
}
