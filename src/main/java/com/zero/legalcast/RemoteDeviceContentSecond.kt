/*
 * Shows one remote device card per index, built the same way as the other remote device content.
 * The connect action is tied to the device read at that index.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice

class RemoteDeviceContentSecond(
    private val items: List<CastDevice>,
    private val remoteControlPremium: Boolean,
    private val showPremiumBanner: () -> Unit,
    private val onRequestRemoteCast: (CastDevice, Boolean) -> Unit,
    private val remoteControlRequested: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        RemoteDeviceCard(
            device = device,
            premium = remoteControlPremium,
            onUnavailable = showPremiumBanner,
            onConnect = {
                RemoteCastRequest(
                    onRequestRemoteCast = onRequestRemoteCast,
                    device = device,
                    remoteControlRequested = remoteControlRequested
                )()
            }
        )
    }
}
