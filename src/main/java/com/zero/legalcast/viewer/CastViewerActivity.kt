/*
 * Shows the remote screen's latest frame from CastRuntime, letterboxed in a black box, with a
 * quota badge and a fullscreen button drawn over it. LiveViewer runs three loops while composed.
 * One matches the screen orientation to the frame's shape, one sends quality settings every 500
 * ms, and one charges free users for viewing time each second and finishes the activity when their
 * quota runs out. Taps on the frame go through awaitTapGesture, which turns them into
 * frame-relative coordinates. These coordinates are forwarded only for premium users.
 */
package com.zero.legalcast.viewer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zero.legalcast.limits.FreeCastingQuota
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.subscription.SubscriptionManager
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.zeroMint
import com.zero.legalcast.ui.zeroSurfaceHigh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Shows the shared screen; the fullscreen toggle hides the system bars. */
class CastViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CastRuntime.init(this)
        setContent {
            // Held with remember, so a recreated activity starts again with the bars shown.
            val fullscreen = remember { mutableStateOf(false) }
            // Keyed on the value, so it runs once at start and again after each toggle, applying
            // the matching bar visibility.
            LaunchedEffect(fullscreen.value) {
                val bars = WindowCompat.getInsetsController(window, window.decorView)
                if (fullscreen.value) bars.hide(WindowInsetsCompat.Type.systemBars()) else bars.show(WindowInsetsCompat.Type.systemBars())
            }
            ZeroTheme { LiveViewer(fullscreen.value) { fullscreen.value = !fullscreen.value } }
        }
    }

    override fun onDestroy() {
        // A viewer that ends (not one recreated for a new orientation) ends its session.
        if (isFinishing) CastRuntime.closeViewer()
        super.onDestroy()
    }
}

/** Four corner marks: pointing out to enter fullscreen, in to leave it. */
@Composable
fun FullscreenIcon(fullscreen: Boolean) {
    Canvas(Modifier.size(22.dp)) {
        // For example, on a 66 px canvas each arm is 23.1 px.
        val arm = size.minDimension * 0.35f
        val stroke = 2.dp.toPx()
        listOf(Offset(0f, 0f), Offset(size.width, 0f), Offset(0f, size.height), Offset(size.width, size.height)).forEach { corner ->
            // Entering draws each mark at its corner; leaving draws it a mark's length inwards.
            val inward = Offset(if (corner.x == 0f) 1f else -1f, if (corner.y == 0f) 1f else -1f)
            // For the top-left corner, inward is (1, 1). When not fullscreen the vertex sits at
            // (0, 0) and both arms run inwards. When fullscreen the vertex moves to (arm, arm) and
            // the sign flip sends the arms back out to (0, arm) and (arm, 0).
            val tip = if (fullscreen) corner + inward * arm else corner
            drawLine(Color.White, tip, tip + Offset(inward.x * arm, 0f) * (if (fullscreen) -1f else 1f), stroke)
            drawLine(Color.White, tip, tip + Offset(0f, inward.y * arm) * (if (fullscreen) -1f else 1f), stroke)
        }
    }
}

/**
 * Waits for one tap on the frame shown with ContentScale.Fit, and sends it relative to the frame
 * (0..1 on each side) while remote control is allowed. A second tap close by within 300 ms is a
 * double tap.
 */
internal suspend fun AwaitPointerEventScope.awaitTapGesture(
    frame: Bitmap,
    remoteControlAllowed: MutableState<Boolean>,
    lastTapAt: MutableState<Long>,
    lastTapX: MutableState<Float>,
    lastTapY: MutableState<Float>,
) {
    awaitFirstDown()
    // A cancelled gesture, such as a drag taken by another handler, returns without sending
    // anything.
    val up = waitForUpOrCancellation() ?: return
    // This repeats ContentScale.Fit. For a 1920x1080 frame in a 1080x1920 view, scale =
    // min(0.5625, 1.78) = 0.5625, so the frame is drawn 1080x607.5 px.
    val scale = minOf(size.width / frame.width.toFloat(), size.height / frame.height.toFloat())
    val left = (size.width - frame.width * scale) / 2f
    // In that example left = 0 and top = (1920 - 607.5) / 2 = 656.25. A tap at (540, 960) then
    // maps to x = 0.5, y = 0.5.
    val top = (size.height - frame.height * scale) / 2f
    val x = (up.position.x - left) / (frame.width * scale)
    val y = (up.position.y - top) / (frame.height * scale)
    // Taps on the black bars fall outside 0..1 and are dropped without touching the double-tap
    // history.
    if (x !in 0f..1f || y !in 0f..1f) return
    // The distance limit of 0.05 is measured in frame units, so it is 5% of the frame's width or
    // height whatever the screen size.
    val double = up.uptimeMillis - lastTapAt.value < 300L && abs(x - lastTapX.value) < 0.05f && abs(y - lastTapY.value) < 0.05f
    // The history is updated even when remote control is off, so a double tap is judged only by
    // the previous tap on the frame.
    lastTapAt.value = up.uptimeMillis
    lastTapX.value = x
    lastTapY.value = y
    if (remoteControlAllowed.value) CastRuntime.sendTap(x, y, double)
}

@Composable
fun LiveViewer(fullscreen: Boolean, onToggleFullscreen: () -> Unit) {
    val frame = CastRuntime.latestViewerFrame
    val status = CastRuntime.viewerConnectionStatus
    val activity = LocalContext.current as? Activity
    val quotaText = remember { mutableStateOf("") }
    val remoteControlAllowed = remember { mutableStateOf(false) }
    // The tap history lives here rather than inside the gesture so it survives between gestures
    // and across pointerInput restarts.
    val lastTapAt = remember { mutableStateOf(0L) }
    val lastTapX = remember { mutableStateOf(0f) }
    val lastTapY = remember { mutableStateOf(0f) }

    // Keyed on the dimensions, so it reruns only when the frame's shape changes, not on every new
    // frame. A square frame counts as portrait.
    LaunchedEffect(frame?.width, frame?.height) {
        frame?.let {
            activity?.requestedOrientation = if (it.width > it.height) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
    }

    // Repeats until the composable leaves composition. If there is no Activity, nothing is sent
    // but the loop keeps running.
    LaunchedEffect(Unit) {
        while (true) {
            activity?.let { CastRuntime.sendViewerQualitySettings(it) }
            delay(500)
        }
    }

    // Updates the quota badge every second and closes the viewer once the free quota is used up.
    LaunchedEffect(Unit) {
        // Marks the start of the first interval, so the first charge covers about one second.
        var lastTickMs = System.currentTimeMillis()
        while (true) {
            activity?.let {
                val isPremium = SubscriptionManager.isPremium(it)
                remoteControlAllowed.value = isPremium
                val nowMs = System.currentTimeMillis()
                quotaText.value = if (isPremium) {
                    "Premium casting: unlimited"
                } else {
                    // Reads CastRuntime directly rather than the captured frame, because this
                    // effect never restarts and would otherwise keep the first value. Only time
                    // while a frame is showing is charged.
                    if (CastRuntime.latestViewerFrame != null) {
                        // Runs the quota update off the main thread and resumes here with the
                        // remaining amount.
                        val remaining = withContext(Dispatchers.IO) {
                            FreeCastingQuota.consumeSessionUsage(it, nowMs, lastTickMs)
                        }
                        if (remaining <= 0L) {
                            quotaText.value = FreeCastingQuota.statusText(it)
                            it.finish()
                            // Returning ends the loop, so nothing more is charged after finish is
                            // called.
                            return@LaunchedEffect
                        }
                    }
                    FreeCastingQuota.statusText(it)
                }
                // Moves forward on every tick, including premium or frameless ones, so those
                // seconds are never charged later.
                lastTickMs = nowMs
            }
            delay(1_000)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Until the first frame arrives, only the connection status text is shown.
        if (frame == null) {
            Text(
                text = status,
                color = Color.White,
                modifier = Modifier.wrapContentSize().padding(20.dp)
            )
        } else {
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = "Live cast screen",
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(frame.width, frame.height, remoteControlAllowed.value) {
                        awaitEachGesture {
                            awaitTapGesture(
                                frame = frame,
                                remoteControlAllowed = remoteControlAllowed,
                                lastTapAt = lastTapAt,
                                lastTapX = lastTapX,
                                lastTapY = lastTapY
                            )
                        }
                    },
                contentScale = ContentScale.Fit
            )
        }
        // Later children of the Box draw on top, so both badges overlay the image.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
            color = zeroSurfaceHigh.copy(alpha = 0.92f),
            shape = MaterialTheme.shapes.small
        ) {
            Text(
                text = quotaText.value,
                color = zeroMint,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)
            )
        }
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            color = zeroSurfaceHigh.copy(alpha = 0.92f),
            shape = MaterialTheme.shapes.small
        ) {
            IconButton(
                onClick = onToggleFullscreen,
                modifier = Modifier.semantics {
                    // The icon is drawn on a Canvas with no description of its own, so the button
                    // announces the action it will perform.
                    contentDescription = if (fullscreen) "Exit fullscreen" else "Enter fullscreen"
                }
            ) {
                FullscreenIcon(fullscreen = fullscreen)
            }
        }
    }
}
