/*
 * Renders the saved remote device at an index as a row labelled with its name and address. Its
 * forget action hands that device and the callback to forgetRemoteDevice.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zero.legalcast.discovery.CastDevice

class SavedDeviceContent(
    private val items: List<CastDevice>,
    private val onForgetRemoteDevice: (CastDevice) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // The address goes in parentheses after the name, so a device named Den with address x
        // shows "Den (x)".
        val name = "${device.name} (${device.address})"
        SavedDeviceRow(
            name = name,
            onForget = { forgetRemoteDevice(onForgetRemoteDevice, device) }
        )
    }
}
