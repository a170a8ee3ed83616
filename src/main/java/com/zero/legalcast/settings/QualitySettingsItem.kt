/*
 * Renders the casting quality section as three premium-gated switches and two premium-gated option
 * menus. Each control is bound to a caller-owned MutableState and mirrored into CastPreferences.
 * Every handler writes the state first and the preference second, so the screen and the stored
 * value change together. When premium is false, turning a switch on or picking a value above the
 * lowest option forces both the state and the preference back to the free value and posts a
 * premium notice through message.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Without premium every option is locked and falls back to the free value.
@Composable
internal fun LazyItemScope.QualitySettingsItem(
    premium: Boolean,
    preferences: CastPreferences,
    networkPriority: MutableState<Boolean>,
    message: MutableState<String?>,
    autoQuality: MutableState<Boolean>,
    lowLatency: MutableState<Boolean>,
    resolution: MutableState<Int>,
    fps: MutableState<Int>
) {
    // The switch and its description show as off without premium even when the stored value is
    // true, so a value saved while premium was active never appears on.
    SettingsSectionHeader("Casting quality")
    FlatSwitchSetting(
        title = "Network priority",
        description = if (networkPriority.value && premium) "Maximum bandwidth for remote casting" else "Standard network usage",
        checked = networkPriority.value && premium,
        locked = !premium,
        onLockedClick = { showPremiumRequired(message) },
        onCheckedChange = {
            if (!premium) {
                // Writing false here, rather than just ignoring the toggle, also clears a true
                // value still stored from an earlier premium session.
                networkPriority.value = false
                preferences.setNetworkPriorityEnabled(false)
                showPremiumRequired(message)
            } else {
                networkPriority.value = it
                preferences.setNetworkPriorityEnabled(it)
            }
        }
    )
    SettingsDivider()
    FlatSwitchSetting(
        title = "Auto Quality",
        description = if (autoQuality.value && premium) "Adjusts quality to the network" else "Uses manual quality",
        checked = autoQuality.value && premium,
        locked = !premium,
        onLockedClick = { showPremiumRequired(message) },
        onCheckedChange = {
            if (!premium) {
                autoQuality.value = false
                preferences.setAdaptiveQualityEnabled(false)
                showPremiumRequired(message)
            } else {
                // With premium the new value is taken as given, so the switch can be turned off as
                // well as on.
                autoQuality.value = it
                preferences.setAdaptiveQualityEnabled(it)
            }
        }
    )
    SettingsDivider()
    FlatSwitchSetting(
        title = "Low latency",
        description = if (lowLatency.value && premium) "Prioritizes the newest real-time frames" else "Uses standard buffering",
        checked = lowLatency.value && premium,
        locked = !premium,
        onLockedClick = { showPremiumRequired(message) },
        onCheckedChange = {
            if (!premium) {
                lowLatency.value = false
                preferences.setLowLatencyEnabled(false)
                showPremiumRequired(message)
            } else {
                lowLatency.value = it
                preferences.setLowLatencyEnabled(it)
            }
        }
    )
    SettingsDivider()
    IntSettingMenuRow(
        title = "Resolution",
        description = if (autoQuality.value && premium) "Auto Quality maximum" else "Manual quality",
        options = listOf(720 to "720p", 1080 to "1080p", 1440 to "1440p", 2160 to "4K"),
        selected = resolution.value,
        lockedValues = if (premium) emptySet() else setOf(1080, 1440, 2160),
        onSelected = {
            if (!premium && it > 720) {
                resolution.value = 720
                preferences.setResolutionHeight(720)
                showPremiumRequired(message)
            } else {
                resolution.value = it
                preferences.setResolutionHeight(it)
            }
        }
    )
    SettingsDivider()
    IntSettingMenuRow(
        title = "Frame rate",
        description = if (autoQuality.value && premium) "Auto Quality maximum" else "Manual frame rate",
        options = listOf(30 to "30 FPS", 45 to "45 FPS", 60 to "60 FPS", 90 to "90 FPS"),
        selected = fps.value,
        lockedValues = if (premium) emptySet() else setOf(45, 60, 90),
        onSelected = {
            if (!premium && it > 30) {
                fps.value = 30
                preferences.setFramesPerSecond(30)
                showPremiumRequired(message)
            } else {
                fps.value = it
                preferences.setFramesPerSecond(it)
            }
        }
    )
    SettingsDivider()
}
