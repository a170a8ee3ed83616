/*
 * Keeps a foreground service running that starts the LAN cast listener and the remote request
 * watcher when it is created, then pulses active file-share pairs every 15 s while the app is not
 * visible. Each onStartCommand posts the same notification id and promotes the service to the
 * foreground. A capture start then passes Android's granted projection to the WebRTC sharer when a
 * remote request id is present, or otherwise to a ScreenCapture on CastRuntime's sharer session.
 * The UI reports its visibility through setAppVisible, and the pulse reads it.
 */
package com.zero.legalcast.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.zero.legalcast.R
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.sharing.ZeroFileShareRuntime
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.signaling.ScreenCapture

/**
 * A foreground service that keeps the cast request listener alive, pulses the file-share pairs
 * while the app is hidden, and holds the screen capture while this screen is shared.
 */
class QuickCastListenerService : Service() {
    /**
     * Bound to the main looper, so pulse runs on the main thread no matter which thread created
     * the service.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pulse = object : Runnable {
        override fun run() {
            if (!appVisible && ZeroFileShareRuntime.hasActivePairs()) ZeroFileShareRuntime.pulsePairSignalsFromService()
            // The pulse reschedules itself whether or not it pulsed. After the first post in
            // onCreate it runs at 0 s, 15 s, 30 s and so on, until onDestroy removes it.
            handler.postDelayed(this, 15_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        CastRuntime.init(this)
        CastRuntime.startListener()
        RemoteWebRtcRuntime.startWatching(this)
        handler.post(pulse)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val capture = intent?.action == ACTION_CAPTURE
        val manager = checkNotNull(getSystemService(NotificationManager::class.java))
        // Creating a channel that already exists leaves its importance as first set, so repeating
        // this on every start is harmless.
        manager.createNotificationChannel(NotificationChannel("quick_cast", "Quick Cast", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "quick_cast")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Zero Cast")
            .setContentText(if (capture) "Sharing your screen." else "Ready for Quick Cast from trusted devices.")
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A capture start declares the media-projection type before getMediaProjection runs
            // below. An idle start declares the connected-device type.
            val type = if (capture) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            // Both paths use notification id 1, so a capture start replaces the idle text with
            // "Sharing your screen."
            startForeground(1, notification, type)
        } else {
            startForeground(1, notification)
        }
        if (capture) {
            @Suppress("DEPRECATION")
            val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
            val session = CastRuntime.sharerSession
            val remoteRequestId = intent?.getStringExtra(EXTRA_REMOTE_REQUEST)
            // A remote request id sends the grant to WebRTC. Without one, the grant goes to the
            // LAN sharer session, and with neither nothing is captured. A missing result code
            // reads as 0.
            if (data != null && remoteRequestId != null) {
                RemoteWebRtcRuntime.startSharer(this, remoteRequestId, intent.getIntExtra(EXTRA_RESULT_CODE, 0), data)
            } else if (data != null && session != null) {
                runCatching {
                    val projection = getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data)
                    ScreenCapture(projection, resources.displayMetrics, session).start()
                }.onFailure { session.close() }
            }
        }
        // After a restart the intent is null, so capture is false and the service comes back with
        // the idle notification and no capture.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(pulse)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ACTION_CAPTURE = "com.zero.legalcast.CAPTURE"
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_DATA = "data"
        private const val EXTRA_REMOTE_REQUEST = "remote_request"

        @Volatile
        var appVisible = false
            private set

        fun start(context: Context) {
            context.startForegroundService(Intent(context, QuickCastListenerService::class.java))
        }

        fun setAppVisible(context: Context, visible: Boolean) {
            appVisible = visible
        }

        /**
         * Starts streaming this screen, with the capture Android's confirmation granted: over the LAN
         * connection, or over WebRTC for a remote request.
         */
        fun startCapture(context: Context, resultCode: Int, data: Intent, remoteRequestId: String? = null) {
            // startForegroundService obliges the service to call startForeground soon after.
            // onStartCommand does that first, before any capture work.
            context.startForegroundService(
                Intent(context, QuickCastListenerService::class.java)
                    .setAction(ACTION_CAPTURE)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
                    .putExtra(EXTRA_REMOTE_REQUEST, remoteRequestId),
            )
        }
    }
}
