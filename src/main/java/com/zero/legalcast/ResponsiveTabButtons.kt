/*
 * Shows two buttons, one that switches the shared tab selection to Discovery and one that opens
 * keep-alive settings, and picks their layout from the width the enclosing BoxWithConstraints
 * reports.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.ResponsiveTabButtons(
    selectedTab: MutableState<ZeroNavTab>,
    onOpenKeepAliveSettings: () -> Unit
) {
    // Stack the buttons on narrow screens, otherwise place them side by side.
    if (maxWidth < 300.dp) {
        // A vertical stack lets each full-width button take a whole line, spaced 10dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Writing the shared MutableState recomposes every reader of selectedTab, so the
            // parent that owns it switches to Discovery.
            OutlinedButton(
                onClick = { selectedTab.value = ZeroNavTab.Discovery },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Open Discovery")
            }
            // The keep-alive action is passed straight through, so the caller decides what opening
            // those settings does.
            OutlinedButton(
                onClick = onOpenKeepAliveSettings,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Keep-alive settings")
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Equal weights split the row so each button gets half the width left after the 10dp
            // gap.
            OutlinedButton(
                onClick = { selectedTab.value = ZeroNavTab.Discovery },
                modifier = Modifier.weight(1f)
            ) {
                Text("Open Discovery")
            }
            OutlinedButton(
                onClick = onOpenKeepAliveSettings,
                modifier = Modifier.weight(1f)
            ) {
                Text("Keep-alive settings")
            }
        }
    }
}
