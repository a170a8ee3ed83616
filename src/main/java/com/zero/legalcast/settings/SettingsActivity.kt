package com.zero.legalcast.settings

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.signaling.CastRuntime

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
    // Input is uppercased before the prefix is stripped, so pasting "zero-ab c!" leaves "ABC";
    // non-ASCII letters also pass the filter.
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

    Button(
        onClick = {
            if (uidSavingState.value) {
                // Guards against a second tap landing before recomposition applies enabled =
                // false, so only one claim runs at a time.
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
                        // Saves the suffix captured when the button was tapped, not the field's
                        // current text, so edits made during the check are not stored.
                        preferences.remoteUidSuffix = requestedSuffix
                        // Reads back from preferences so the field and saved state show what
                        // preferences actually return.
                        savedUidSuffixState.value = preferences.remoteUidSuffix
                        uidSuffixState.value = savedUidSuffixState.value
                        uidSavingState.value = false
                        messageState.value = "${claimedUid} saved."
                    }
                },
                onError = { error ->
                    val activity = context as? ComponentActivity
                    activity?.runOnUiThread {
                        // Clearing the flag re-enables the button so the user can retry with
                        // another suffix.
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
        Text(if (uidSavingState.value) "Checking UID..." else "Save Remote UID")
    }

    SettingsDivider()
}
