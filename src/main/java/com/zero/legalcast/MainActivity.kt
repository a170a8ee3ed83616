package com.zero.legalcast

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.zero.legalcast.auth.SupabaseAuthClient
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.sharing.ZeroFileShareRuntime
import com.zero.legalcast.ui.ZeroTheme

/** The start: the home screen with its four tabs. */
class MainActivity : ComponentActivity() {
    /** Set by the home screen's composition; receives sign-in messages that arrive after it. */
    var onAuthCallbackMessage: ((String) -> Unit)? = null

    /** Set by the home screen's composition; receives the text of a scanned sharing QR. */
    var onShareQrScanned: (String) -> Unit = {}

    /** Keeps a sign-in message until the home screen takes it, and hands later ones on at once. */
    private var pendingAuthMessage = ""
    private val authMessage = object : MutableState<String> {
        override var value: String
            get() = pendingAuthMessage
            set(message) {
                onAuthCallbackMessage?.invoke(message) ?: run { pendingAuthMessage = message }
            }

        override fun component1() = value

        override fun component2(): (String) -> Unit = { value = it }
    }

    val shareQrScanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.data?.getStringExtra("SCAN_RESULT")?.let { onShareQrScanned(it) }
        }

    val shareFilePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            ZeroFileShareRuntime.sendSelected(uris)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runOnCreateAuth(authMessage)
        CastRuntime.init(this)
        CastRuntime.startListener()
        RemoteWebRtcRuntime.startWatching(this)
        val content = MainActivityOnCreateContent(this)
        setContent { ZeroTheme { content() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The sign-in page returns here through the app's callback link.
        setIntent(intent)
        runOnCreateAuth(authMessage)
    }

    fun consumePendingAuthMessage(): String? =
        pendingAuthMessage.ifBlank { null }.also { pendingAuthMessage = "" }

    fun startGoogleSignIn() {
        SupabaseAuthClient.startGoogleSignIn(this)
    }

    /**
     * Asks for the nearby-device permission direct sharing needs, and the camera too for a QR scan;
     * true once they are granted.
     */
    fun ensureDirectSharingReady(camera: Boolean = false): Boolean {
        val nearby =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        val missing = listOfNotNull(nearby, Manifest.permission.CAMERA.takeIf { camera })
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        requestPermissions(missing.toTypedArray(), 7)
        return false
    }

    /** Opens Android's battery-optimisation settings, so the listener may keep running. */
    fun openKeepAliveSettings() {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        runCatching { startActivity(request) }
            .onFailure { runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
    }
}
