/*
 * Shows a consent screen for an incoming screen-cast request and, once the user agrees, opens
 * Android's screen-capture confirmation and passes the granted result on. onCreate reads the
 * request id and flags from the intent. A trusted request skips the screen and goes straight to
 * the capture prompt; any other request shows CastRequestScreen, whose Ready button reports the
 * allow and then asks for capture. The capture callback sends the result down the internet path or
 * the local-network path, chosen by the remote flag, or denies on cancel. Every outcome finishes
 * the activity.
 */
package com.zero.legalcast.consent

import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.zeroBackground

/**
 * Answers a cast request: an asker that is not trusted sees CastRequestScreen first; Ready (or a
 * trusted asker) leads to Android's screen-capture confirmation, and then to sharing.
 */
class CastRequestActivity : ComponentActivity() {
    /**
     * Starts empty and is set in onCreate before any callback can run; a missing extra leaves it
     * empty.
     */
    private var requestId = ""
    private val remote get() = intent.getBooleanExtra(EXTRA_REMOTE, false)

    /**
     * Registered as a field so that registration happens before the activity starts, which
     * ActivityResult requires.
     */
    private val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A dismissed confirmation usually returns a non-OK code or no data, so either one counts
        // as a denial.
        if (result.resultCode != RESULT_OK || data == null) {
            deny()
        } else if (remote) {
            QuickCastListenerService.startCapture(this, result.resultCode, data, requestId)
        } else {
            CastRuntime.startSharing(requestId, result.resultCode, data)
        }
        // Runs after every branch, so one request gets exactly one answer and then the activity
        // closes.
        finish()
    }

    /** A request over the internet is answered through the registry, a LAN one over its connection. */
    private fun deny() = if (remote) RemoteWebRtcRuntime.denyRequest(requestId) else CastRuntime.denyRequest(requestId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any other CastRuntime call in this class, since deny, allow and
        // startSharing may all reach it.
        CastRuntime.init(this)
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        if (intent.getBooleanExtra(EXTRA_TRUSTED, false)) {
            // On recreation, such as rotation, the prompt was already launched and its result
            // still arrives at the re-registered callback, so launching again would show a second
            // prompt. No content is set on this path.
            if (savedInstanceState == null) askForCapture()
            return
        }
        // A missing, empty or whitespace-only name such as "  " is shown as "A nearby device".
        val requesterName = intent.getStringExtra(EXTRA_REQUESTER_NAME).orEmpty().ifBlank { "A nearby device" }
        val remoteControlRequested = intent.getBooleanExtra(EXTRA_REMOTE_CONTROL, false)
        setContent {
            ZeroTheme {
                CastRequestScreen(
                    requesterName,
                    remoteControlRequested,
                    onAllow = {
                        if (remote) RemoteWebRtcRuntime.allowRequest(requestId) else CastRuntime.allowRequest(requestId)
                        askForCapture()
                    },
                    onDeny = {
                        deny()
                        finish()
                    },
                )
            }
        }
    }

    private fun askForCapture() {
        // A missing service (the !! throws) or a failed launch is turned into a denial, so the
        // asker still gets an answer instead of waiting.
        runCatching { capture.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()) }
            .onFailure {
                deny()
                finish()
            }
    }

    companion object {
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_REQUESTER_NAME = "requester_name"
        const val EXTRA_REMOTE_CONTROL = "remote_control"
        const val EXTRA_TRUSTED = "trusted"
        const val EXTRA_REMOTE = "remote"
    }
}

/**
 * Holds no state of its own: it shows the request and hands both choices back to the activity
 * through the two callbacks.
 */
@Composable
private fun CastRequestScreen(
    requesterName: String,
    remoteControlRequested: Boolean,
    onAllow: () -> Unit,
    onDeny: () -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .zeroBackground(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.Center
    ) {
        item {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                GlowPanel(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth(),
                    color = MaterialTheme.colorScheme.secondary
                ) {
                    Text(
                        text = "INCOMING SESSION",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(text = "Screen cast request", style = MaterialTheme.typography.headlineSmall)
                    Text("$requesterName wants to view your entire screen live.")
                    // This line is added only when the request also asks for touch control.
                    if (remoteControlRequested) Text(
                        "Remote touch control is also requested.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "Android will show its official capture confirmation next.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Ready does not start sharing by itself; Android's own confirmation must
                    // still be accepted afterwards.
                    Button(onClick = onAllow, modifier = Modifier.fillMaxWidth()) { Text("Ready") }
                    OutlinedButton(onClick = onDeny, modifier = Modifier.fillMaxWidth()) { Text("Deny") }
                }
            }
        }
    }
}
