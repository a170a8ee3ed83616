/*
 * Renders the trusted device at an index as a saved-device row showing only its name, without an
 * address. Forgetting it passes that device and the callback through forgetTrustedDevice.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zero.legalcast.signaling.TrustedDevice

class TrustedDeviceContent(
    private val items: List<TrustedDevice>,
    private val onForgetDevice: (TrustedDevice) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        SavedDeviceRow(
            name = device.name,
            onForget = { forgetTrustedDevice(onForgetDevice, device) }
        )
    }
}
