/*
 * Does the same as RemoteCastRequest: each invoke reads remoteControlRequested afresh and passes
 * it, with the stored device, to onRequestRemoteCast.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice

internal class RemoteCastRequestEntry(
    private val onRequestRemoteCast: (CastDevice, Boolean) -> Unit,
    private val device: CastDevice,
    private val remoteControlRequested: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRequestRemoteCast(device, remoteControlRequested.value)
    }
}
