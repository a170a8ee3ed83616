/*
 * Renders the remote control section. It shows a service status derived from two accessibility
 * flags, a switch that writes remoteControl and its preference together, a button that hands off
 * to onOpenAccessibility, and several fixed status lines.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RemoteControlSettingsItem(
    preferences: CastPreferences,
    onOpenAccessibility: () -> Unit,
    accessibilityRunning: MutableState<Boolean>,
    accessibilityEnabled: MutableState<Boolean>,
    remoteControl: MutableState<Boolean>
) {
    SettingsSectionHeader("Remote control")
    // Running is checked before enabled, so a service with both flags true shows Active. It reads
    // Needs setup only when neither flag is true.
    StatusLine("Service status", when {
        accessibilityRunning.value -> "Active"
        accessibilityEnabled.value -> "Enabled, waiting"
        else -> "Needs setup"
    })
    SettingsDivider()
    FlatSwitchSetting(
        title = "Allow remote control",
        description = "Allow trusted viewers to control this device",
        checked = remoteControl.value,
        onCheckedChange = {
            remoteControl.value = it
            preferences.setRemoteControlEnabled(it)
        }
    )
    Button(
        onClick = onOpenAccessibility,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).heightIn(min = 52.dp)
    ) {
        // The label depends only on accessibilityRunning, so an enabled service that is not yet
        // running still shows Enable Remote Control.
        Text(
            if (accessibilityRunning.value) "Open Accessibility settings" else "Enable Remote Control"
        )
    }
    // These status values are constant text and are not read from preferences or state.
    StatusLine("Touch feedback", "Enabled")
    SettingsDivider()
    StatusLine("Pointer speed", "Balanced")
    SettingsDivider()
    StatusLine("Gesture support", "Tap / scroll / drag")
    SettingsDivider()
}
