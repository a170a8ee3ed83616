/*
 * Renders the About part of a settings list: a section header, four fixed status lines split by
 * dividers, and a button that opens the website link. The link and the feedback text are
 * MutableState values passed in from outside. The click handler reads the link's current value
 * when pressed, not when composed. It reports problems only by assigning a new text to message,
 * which another composable must display.
 */
package com.zero.legalcast.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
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

internal class AboutItems(
    private val context: Context,
    private val websiteUrl: MutableState<String>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                SettingsSectionHeader("About")
                StatusLine("App version", "0.7.0")
                SettingsDivider()
                StatusLine("Developer", "Example Studio")
                SettingsDivider()
                StatusLine("Privacy", "Secured")
                SettingsDivider()
                StatusLine("Licenses", "Example Studio")

                Button(
                    content = {
                        Text("Website link")
                    },
                    onClick = {
                        val rawUrl = websiteUrl.value
                        if (rawUrl.isBlank()) {
                            // A blank value, including one that is only whitespace, ends the click
                            // here without starting any activity.
                            message.value = "Website link is not available yet."
                            return@Button
                        }
                        // Assume https when no scheme is given
                        val normalizedUrl = if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
                            rawUrl
                        } else {
                            "https://$rawUrl"
                        }
                        runCatching {
                            // runCatching catches any exception from startActivity, such as when
                            // no app can handle the view intent. The failure branch below then
                            // shows a message instead of the app crashing.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)))
                        }.onFailure {
                            // This replaces any earlier message rather than adding to it, so only
                            // the latest result is shown.
                            message.value = "Could not open website link."
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .heightIn(min = 52.dp),
                )
    }
}
