/*
 * A no-argument action that passes its stored device and the remote-control flag, read at call
 * time rather than at construction, to onRequestCast.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice

internal class CastRequest(
    private val onRequestCast: (CastDevice, Boolean) -> Unit,
    private val device: CastDevice,
    private val remoteControlRequested: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRequestCast(device, remoteControlRequested.value)
    }
}
