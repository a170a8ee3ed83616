/*
 * Displays the current text of a message state as one full-width line styled with the theme's
 * secondary color.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AboutMessageItem(
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                // Reading message.value during composition makes this Text recompose whenever the
                // state is assigned. An empty message still composes and keeps its top padding.
                Text(
                    text = message.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
    }
}
