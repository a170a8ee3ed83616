package com.zero.legalcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val zeroEmerald = Color(0xFF00C389)
val zeroCyan = Color(0xFF00B8D9)
val zeroMint = Color(0xFF7CF5C8)
val zeroSurface = Color(0xFF10161C)
val zeroSurfaceHigh = Color(0xFF1B252E)

private val zeroColors = darkColorScheme(
    primary = zeroEmerald,
    onPrimary = Color(0xFF00251A),
    secondary = zeroCyan,
    onSecondary = Color(0xFF00222A),
    background = Color(0xFF080C10),
    onBackground = Color(0xFFE6EEF2),
    surface = zeroSurface,
    onSurface = Color(0xFFE6EEF2),
    surfaceVariant = zeroSurfaceHigh,
    onSurfaceVariant = Color(0xFFA9B8C2),
    error = Color(0xFFFF6B6B),
    onError = Color(0xFF2D0000),
)

/** The app's dark theme, used by every screen. */
@Composable
fun ZeroTheme(content: @Composable () -> Unit) {
    // Text with no colour of its own reads light on the dark background.
    MaterialTheme(colorScheme = zeroColors) {
        CompositionLocalProvider(LocalContentColor provides zeroColors.onBackground, content = content)
    }
}

/** The screen background: the given colour fading into a darker shade towards the bottom. */
fun Modifier.zeroBackground(color: Color): Modifier =
    background(Brush.verticalGradient(listOf(color, Color.Black)))

/** A rounded surface panel outlined in the given accent colour. */
@Composable
fun GlowPanel(
    modifier: Modifier = Modifier,
    color: Color = zeroEmerald,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = modifier
            .background(zeroSurface, shape)
            .border(1.dp, color.copy(alpha = 0.6f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A small upper-case label above a section. */
@Composable
fun SectionEyebrow(text: String, color: Color) {
    Text(text.uppercase(), color = color, style = MaterialTheme.typography.labelLarge)
}
