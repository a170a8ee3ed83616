/*
 * A no-argument action calling onRequestRemoteCast with the stored device and
 * remoteControlRequested read on each invoke, so later flag changes are seen.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice

internal class RemoteCastRequest(
    private val onRequestRemoteCast: (CastDevice, Boolean) -> Unit,
    private val device: CastDevice,
    private val remoteControlRequested: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRequestRemoteCast(device, remoteControlRequested.value)
    }
}
