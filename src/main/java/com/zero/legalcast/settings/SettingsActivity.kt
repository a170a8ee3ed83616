/*
 * Builds a Compose settings screen in which each section gets its starting values from
 * CastPreferences and writes changes back through the item composables. onCreate starts
 * CastRuntime first, then keeps each setting in remembered state and passes it into the section
 * functions. The accessibility flags live on the activity itself, so onResume can refresh them.
 * The Remote UID section edits a draft suffix and persists it only after SupabaseRemoteRegistry
 * reports a claim, applying the result on the UI thread.
 */
package com.zero.legalcast.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zero.legalcast.R
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.subscription.SubscriptionManager
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.zeroBackground

/** Casting quality, remote control, the Remote UID and the app's details. */
class SettingsActivity : ComponentActivity() {
    /**
     * Held on the activity rather than remembered inside setContent, so that onResume can write to
     * them. They hold false only until onResume first runs.
     */
    private val accessibilityRunning = mutableStateOf(false)
    private val accessibilityEnabled = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent because the composition reads CastRuntime.localDeviceId when it
        // builds the Remote UID line.
        CastRuntime.init(this)
        val context = this
        val preferences = CastPreferences(this)
        setContent {
            // Not wrapped in remember, so the premium check runs again on every recomposition of
            // this content.
            val premium = SubscriptionManager.isPremium(context)
            val qualityMessage = remember { mutableStateOf<String?>(null) }
            val networkPriority = remember { mutableStateOf(preferences.networkPriorityEnabled) }
            val autoQuality = remember { mutableStateOf(preferences.adaptiveQualityEnabled) }
            val lowLatency = remember { mutableStateOf(preferences.lowLatencyEnabled) }
            val resolution = remember { mutableStateOf(preferences.resolutionHeight) }
            val fps = remember { mutableStateOf(preferences.framesPerSecond) }
            val remoteControl = remember { mutableStateOf(preferences.remoteControlEnabled) }
            // The last persisted suffix. The displayed UID is derived from this value and not from
            // the editable draft below.
            val savedUidSuffix = remember { mutableStateOf(preferences.remoteUidSuffix) }
            // The draft bound to the text field. It starts as a copy of the saved suffix, so
            // typing does not change the Current UID line until a claim succeeds.
            val uidSuffix = remember { mutableStateOf(savedUidSuffix.value) }
            val uidSaving = remember { mutableStateOf(false) }
            // A single message shared by the UID section and the About items. AboutMessageItem
            // renders it.
            val message = remember { mutableStateOf("") }
            val websiteUrl = remember { mutableStateOf(getString(R.string.website_url)) }
            ZeroTheme {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .zeroBackground(MaterialTheme.colorScheme.background)
                        .safeDrawingPadding(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                ) {
                    item { Text("Settings", style = MaterialTheme.typography.headlineSmall) }
                    item { QualitySettingsItem(premium, preferences, networkPriority, qualityMessage, autoQuality, lowLatency, resolution, fps) }
                    // This error row exists only while qualityMessage is non-null. Setting the
                    // message back to null removes the item.
                    qualityMessage.value?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.error) } }
                    item {
                        RemoteControlSettingsItem(
                            preferences,
                            { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                            accessibilityRunning,
                            accessibilityEnabled,
                            remoteControl,
                        )
                    }
                    item {
                        // The current UID is computed from the saved suffix and the local device
                        // id on every recomposition of this item.
                        RemoteUidItem(
                            SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId, savedUidSuffix.value),
                            context,
                            preferences,
                            uidSuffix,
                            uidSaving,
                            message,
                            savedUidSuffix,
                        )
                    }
                    // AboutItems returns a value that is invoked here with this item's
                    // LazyItemScope as its argument.
                    item { AboutItems(context, websiteUrl, message)(this) }
                    item { AboutMessageItem(message)(this) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from Android's accessibility settings shows the service's new state.
        accessibilityRunning.value = RemoteControlService.isRunning
        // isRunning is read as a flag on RemoteControlService, while isEnabled is queried with
        // this activity as context.
        accessibilityEnabled.value = RemoteControlService.isEnabled(this)
    }
}

@Composable
private fun LazyItemScope.RemoteUidItem(
    currentUid: String,
    context: Context,
    preferences: CastPreferences,
    uidSuffixState: MutableState<String>,
    uidSavingState: MutableState<Boolean>,
    messageState: MutableState<String>,
    savedUidSuffixState: MutableState<String>,
) {
    SettingsSectionHeader(title = "Remote UID")
    StatusLine(label = "Current UID", value = currentUid)
    // Input is normalised on every change. For example, "zero-ab c!" becomes "ZERO-AB C!", loses
    // the prefix to give "AB C!", and is filtered to "ABC". Anything past 24 characters is cut.
    OutlinedTextField(
        value = uidSuffixState.value,
        onValueChange = { value ->
            // Drop the fixed prefix and keep at most 24 letters, digits, '-' or '_'.
            val cleaned = value.uppercase()
                .removePrefix("ZERO-")
                .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                .take(24)
            uidSuffixState.value = cleaned
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        singleLine = true,
        label = { Text("UID suffix") },
        prefix = { Text("ZERO-") },
    )

    // The suffix is captured at click time, so edits made while the claim is pending do not change
    // what gets saved.
    Button(
        onClick = {
            if (uidSavingState.value) {
                // A second tap can arrive before recomposition disables the button, so this early
                // return keeps a second claim from starting.
                return@Button
            }

            uidSavingState.value = true
            messageState.value = "Checking UID availability..."
            val requestedSuffix = uidSuffixState.value
            val localDeviceId = CastRuntime.localDeviceId
            SupabaseRemoteRegistry.claimUid(
                deviceId = localDeviceId,
                desiredSuffix = requestedSuffix,
                trustedDeviceIds = CastRuntime.trustedDeviceIds(),
                onClaimed = { claimedUid ->
                    val activity = context as? ComponentActivity
                    activity?.runOnUiThread {
                        // The suffix is written to preferences and then read back, so the saved
                        // state and the draft reflect what preferences actually hold.
                        preferences.remoteUidSuffix = requestedSuffix
                        savedUidSuffixState.value = preferences.remoteUidSuffix
                        uidSuffixState.value = savedUidSuffixState.value
                        uidSavingState.value = false
                        messageState.value = "$claimedUid saved."
                    }
                },
                onError = { error ->
                    val activity = context as? ComponentActivity
                    activity?.runOnUiThread {
                        // Clearing the flag re-enables the button, and the error text from the
                        // registry replaces the progress message.
                        uidSavingState.value = false
                        messageState.value = error
                    }
                },
            )
        },
        enabled = !uidSavingState.value,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .heightIn(min = 52.dp),
    ) {
        // The label follows the same flag that disables the button while a claim is in progress.
        Text(if (uidSavingState.value) "Checking UID..." else "Save Remote UID")
    }

    // Closes the Remote UID section, matching the header drawn at the start of this function.
    SettingsDivider()
}
