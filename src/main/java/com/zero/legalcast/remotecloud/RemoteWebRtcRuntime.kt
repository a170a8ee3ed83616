/*
 * Runs both ends of a remote cast over WebRTC, using the registry row of each request as its only
 * signalling channel. On the sharing device, startWatching polls for new requests and opens the
 * consent screen. After capture is granted, startSharer captures the screen, writes an offer and
 * polls for the answer. On the viewing device, startViewer polls the same row for that offer,
 * answers it and renders incoming frames. Candidates are never exchanged separately: describe
 * waits for gathering so each SDP carries them. The seen map links the watcher to allowRequest and
 * startSharer, and shareRequest decides which share endShare may close.
 */
package com.zero.legalcast.remotecloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.projection.MediaProjection
import androidx.compose.runtime.mutableStateOf
import com.zero.legalcast.R
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.viewer.CastViewerActivity
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Remote casting over WebRTC, signalled through the registry row of each cast request: the sharer
 * writes its offer (with its gathered candidates) as offer_sdp, the viewer its answer as answer_sdp,
 * and status tells pending, seen, denied, offered, answered or failed.
 */
object RemoteWebRtcRuntime {
    /**
     * The viewer waits this long for an offer, and the sharer this long for an answer, polling
     * once a second.
     */
    private const val ANSWER_WAIT_MS = 60_000L

    /**
     * Set by startViewer, startWatching and startSharer before any connection is built. Connection
     * reads it for the STUN address and peerConnection for initialization.
     */
    private lateinit var appContext: Context
    /**
     * Request rows keyed by id. putIfAbsent in the watcher makes each request show once. The
     * stored row later gives startSharer its resolution, frame rate and high_quality flag, and
     * gives allowRequest the requester's id.
     */
    private val seen = ConcurrentHashMap<String, JSONObject>()
    private var watching = false
    /**
     * Compose state, so screens reading sharerStatus recompose when the sharer thread writes a new
     * status.
     */
    private val sharer = mutableStateOf("")

    /** What the sharing side last reported. */
    val sharerStatus: String get() = sharer.value

    /** The request this screen is shared for, with its capture and connection, while sharing. */
    private val shareRequest = mutableStateOf<String?>(null)
    private var shareCapturer: ScreenCapturerAndroid? = null
    private var shareConnection: Connection? = null

    val sharingActive: Boolean get() = shareRequest.value != null

    /** The request this device views, and its connection once answered. */
    @Volatile
    private var viewerRequest: String? = null
    /**
     * Set once answer builds a connection. sendControl and closeViewer use it.
     */
    private var viewerConnection: Connection? = null

    /** Opens the viewer and waits for the sharer's offer, then answers it and shows its frames. */
    fun startViewer(activity: Activity, deviceId: String, requestId: String) {
        appContext = activity.applicationContext
        viewerRequest = requestId
        CastRuntime.showViewerFrame(null)
        CastRuntime.showViewerStatus("Waiting for the remote device to answer...")
        activity.startActivity(Intent(activity, CastViewerActivity::class.java))
        thread(name = "webrtc-viewer") {
            val deadline = System.currentTimeMillis() + ANSWER_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                // A later startViewer or a closeViewer changes viewerRequest, so this poll stops
                // at its next turn.
                if (viewerRequest != requestId) return@thread
                // A failed fetch gives null, which matches no branch, so the loop simply retries a
                // second later.
                val row = runCatching { SupabaseRemoteRegistry.castRequest(requestId) }.getOrNull()
                when {
                    row?.optString("status") == "denied" -> return@thread CastRuntime.showViewerStatus("The remote device denied the request.")
                    row?.optString("status") == "failed" -> return@thread CastRuntime.showViewerStatus("The remote device could not start sharing.")
                    // row is non-null on this branch, because a null row reads as an empty offer.
                    row?.optString("offer_sdp").orEmpty().isNotBlank() -> return@thread answer(requestId, row!!.getString("offer_sdp"))
                }
                Thread.sleep(1_000)
            }
            CastRuntime.showViewerStatus("No answer from the remote device.")
        }
    }

    private fun answer(requestId: String, offer: String) {
        CastRuntime.showViewerStatus("Connecting to the remote screen...")
        // Each received video frame is turned into a Bitmap and shown. If building the connection
        // throws, the viewer reports the library as missing.
        val connection = runCatching { peerConnection { track -> (track as? VideoTrack)?.addSink { frame -> toBitmap(frame)?.let(CastRuntime::showViewerFrame) } } }
            .getOrElse { return CastRuntime.showViewerStatus("Remote casting is unavailable: $LIBRARY_MISSING.") }
        viewerConnection = connection
        val answer = runCatching {
            // The remote offer must be set before describe creates the answer, or there is nothing
            // to answer.
            connection.peer.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.OFFER, offer))
            connection.describe(offer = false)
        }.getOrElse { return CastRuntime.showViewerStatus("The remote connection failed: ${it.message}.") }
        // The sharer's loop watches answer_sdp, so writing it with status answered is what lets
        // the sharer finish connecting.
        runCatching { SupabaseRemoteRegistry.updateCastRequest(requestId, JSONObject().put("answer_sdp", answer).put("status", "answered")) }
            .onFailure { CastRuntime.showViewerStatus("The remote connection failed: ${it.message}.") }
    }

    /** The viewer ended: its peer connection closes, or its wait for an offer stops. */
    fun closeViewer() {
        viewerRequest = null
        viewerConnection?.let {
            it.peer.close()
            CastRuntime.showViewerFrame(null)
        }
        viewerConnection = null
    }

    /** Sends a viewer's control message (a tap) to the remote sharer over the data channel. */
    fun sendControl(message: JSONObject) {
        // The false flag sends a text message. Nothing is sent before a connection exists or
        // before the sharer's channel has arrived.
        viewerConnection?.control?.send(DataChannel.Buffer(ByteBuffer.wrap(message.toString().toByteArray()), false))
    }

    /** Checks the registry every 3 s for requests addressed to this device, and shows each for consent. */
    @Synchronized
    fun startWatching(context: Context) {
        appContext = context.applicationContext
        if (watching) return
        // The flag is set under @Synchronized, so repeated starts from the service share one
        // watcher thread.
        watching = true
        thread(name = "webrtc-requests", isDaemon = true) {
            while (true) {
                runCatching {
                    // Only rows not seen before pass the filter. Each is marked seen in the
                    // registry and opened as a new-task activity, since appContext is not an
                    // activity. Any failure in a pass is dropped, and the next pass runs 3 s
                    // later.
                    SupabaseRemoteRegistry.pendingCastRequests(CastRuntime.localDeviceId).filter { seen.putIfAbsent(it.getString("id"), it) == null }.forEach { request ->
                        SupabaseRemoteRegistry.updateCastRequest(request.getString("id"), JSONObject().put("status", "seen"))
                        appContext.startActivity(
                            Intent(appContext, CastRequestActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(CastRequestActivity.EXTRA_REQUEST_ID, request.getString("id"))
                                .putExtra(CastRequestActivity.EXTRA_REQUESTER_NAME, request.optString("requester_name"))
                                .putExtra(CastRequestActivity.EXTRA_REMOTE_CONTROL, request.optBoolean("high_quality"))
                                .putExtra(CastRequestActivity.EXTRA_TRUSTED, request.optString("requester_id") in CastRuntime.trustedDeviceIds())
                                .putExtra(CastRequestActivity.EXTRA_REMOTE, true),
                        )
                    }
                }
                Thread.sleep(3_000)
            }
        }
    }

    /** Ready: the requester becomes a trusted device, so it may cast this one without asking. */
    fun allowRequest(requestId: String) {
        // Only a request this process has seen can be trusted; an unknown id does nothing.
        seen[requestId]?.let { CastRuntime.trust(it.getString("requester_id"), it.optString("requester_name")) }
    }

    fun denyRequest(requestId: String) {
        // The registry write runs on its own thread, because the activity calls this from UI
        // callbacks.
        thread(name = "webrtc-deny") { runCatching { SupabaseRemoteRegistry.updateCastRequest(requestId, JSONObject().put("status", "denied")) } }
    }

    /**
     * Streams this screen into a WebRTC video track, at the request's resolution and frame rate, and
     * offers it through the request's row; the viewer's taps come back over a data channel.
     */
    fun startSharer(context: Context, requestId: String, resultCode: Int, captureData: Intent) {
        appContext = context.applicationContext
        // Any earlier share is ended with status ended before this one takes over.
        stopSharer()
        // Set before the thread starts, so a stopSharer during setup ends this share and stops the
        // answer loop below.
        shareRequest.value = requestId
        thread(name = "webrtc-sharer") {
            val result = runCatching {
                sharer.value = "Starting remote sharing..."
                // Without a stored row the request falls back to 720 and 30 with high_quality off.
                val request = seen[requestId] ?: JSONObject()
                val connection = runCatching { peerConnection {} }.getOrElse { throw IllegalStateException(LIBRARY_MISSING) }
                shareConnection = connection
                val capturer = ScreenCapturerAndroid(captureData, object : MediaProjection.Callback() {})
                shareCapturer = capturer
                val helper = SurfaceTextureHelper.create("webrtc-capture", connection.egl.eglBaseContext)
                val source = connection.factory.createVideoSource(true)
                capturer.initialize(helper, appContext, source.capturerObserver)
                val screen = appContext.resources.displayMetrics
                // The asked resolution is the frame's shorter side, as on the LAN; a smaller screen stays as it is.
                val scale = minOf(1f, request.optInt("resolution_height", 720).toFloat() / minOf(screen.widthPixels, screen.heightPixels))
                capturer.startCapture((screen.widthPixels * scale).toInt(), (screen.heightPixels * scale).toInt(), request.optInt("frames_per_second", 30))
                // The track and the control channel are added before describe, so the offer
                // already carries both.
                connection.peer.addTrack(connection.factory.createVideoTrack("screen", source), listOf("zero-cast"))
                val control = checkNotNull(connection.peer.createDataChannel("control", DataChannel.Init()))
                control.registerObserver(object : DataChannel.Observer {
                    override fun onMessage(buffer: DataChannel.Buffer) {
                        val text = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }.toString(Charsets.UTF_8)
                        // A message that is not valid JSON, or a tap that fails, is dropped
                        // without ending the share.
                        runCatching { CastRuntime.performTap(request.optBoolean("high_quality"), JSONObject(text)) }
                    }

                    // The viewer closing its connection closes the channel, and the share ends with it.
                    override fun onStateChange() {
                        // endShare ignores a request id that is no longer current, so repeated
                        // close callbacks after the share ended do nothing.
                        if (control.state() == DataChannel.State.CLOSED) endShare(requestId, "ended")
                    }

                    override fun onBufferedAmountChange(previousAmount: Long) = Unit
                })
                SupabaseRemoteRegistry.updateCastRequest(requestId, JSONObject().put("offer_sdp", connection.describe(offer = true)).put("status", "offered"))
                sharer.value = "Waiting for the viewer's answer..."
                val deadline = System.currentTimeMillis() + ANSWER_WAIT_MS
                var answer = ""
                // The loop ends on an answer, at the deadline, or when the share is stopped or
                // replaced.
                while (answer.isBlank() && System.currentTimeMillis() < deadline && shareRequest.value == requestId) {
                    Thread.sleep(1_000)
                    answer = SupabaseRemoteRegistry.castRequest(requestId)?.optString("answer_sdp").orEmpty()
                }
                // No answer throws here, so the share ends as failed. A share already stopped by
                // stopSharer also lands here, but endShare then returns early because shareRequest
                // has been cleared.
                check(answer.isNotBlank()) { "the viewer did not answer" }
                connection.peer.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, answer))
                "Sharing your screen remotely."
            }
            sharer.value = result.getOrElse { "Remote sharing stopped: ${it.message}." }
            if (result.isFailure) endShare(requestId, "failed")
        }
    }

    /** Stop screen sharing: the remote share's capture and connection close, and its request is marked ended. */
    fun stopSharer() {
        shareRequest.value?.let { endShare(it, "ended") }
    }

    private fun endShare(requestId: String, status: String) {
        // Only the check is locked: closing the connection calls back here from WebRTC's thread.
        synchronized(this) {
            if (shareRequest.value != requestId) return
            shareRequest.value = null
        }
        runCatching { shareCapturer?.stopCapture() }
        shareConnection?.peer?.close()
        shareCapturer = null
        shareConnection = null
        // The final status is written on its own thread, since endShare is also called from WebRTC
        // callbacks.
        thread(name = "webrtc-end") { runCatching { SupabaseRemoteRegistry.updateCastRequest(requestId, JSONObject().put("status", status)) } }
    }

    private const val LIBRARY_MISSING = "the WebRTC library could not be loaded"

    /** A factory and a peer connection whose received tracks go to onTrack. */
    private class Connection(val egl: EglBase, val factory: PeerConnectionFactory, onTrack: (Any?) -> Unit) {
        /**
         * Released once, when gathering completes. describe waits on it so its SDP lists the
         * gathered candidates.
         */
        private val gathered = CountDownLatch(1)

        /** The control channel the sharer opens, as the viewer receives it. */
        var control: DataChannel? = null
        val peer: PeerConnection = checkNotNull(
            factory.createPeerConnection(
                PeerConnection.RTCConfiguration(listOf(PeerConnection.IceServer.builder(appContext.getString(R.string.webrtc_stun_url)).createIceServer())),
                object : PeerConnection.Observer {
                    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                        if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
                    }

                    // The viewer's handler keeps video tracks. The sharer passes an empty handler.
                    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = onTrack(receiver.track())

                    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

                    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                        // A lost connection on either side is reported through the viewer status.
                        if (state == PeerConnection.IceConnectionState.FAILED) CastRuntime.showViewerStatus("The remote connection was lost.")
                    }

                    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

                    // Candidates are not sent one by one; they reach the peer inside the SDP that
                    // describe returns.
                    override fun onIceCandidate(candidate: IceCandidate) = Unit

                    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

                    override fun onAddStream(stream: MediaStream) = Unit

                    override fun onRemoveStream(stream: MediaStream) = Unit

                    override fun onDataChannel(channel: DataChannel) {
                        control = channel
                    }

                    override fun onRenegotiationNeeded() = Unit
                },
            ),
        )

        /** Creates the offer or answer, sets it, and returns it once every candidate is gathered. */
        fun describe(offer: Boolean): String {
            val created = CountDownLatch(1)
            var description: SessionDescription? = null
            val observer = object : Sdp() {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    description = sdp
                    created.countDown()
                }
            }
            if (offer) peer.createOffer(observer, MediaConstraints()) else peer.createAnswer(observer, MediaConstraints())
            // If creation fails, Sdp reports it and this wait times out, throwing "no session
            // description" after 10 s.
            check(created.await(10, TimeUnit.SECONDS)) { "no session description" }
            peer.setLocalDescription(Sdp(), description)
            // The wait result is ignored: after 10 s the description goes out with whatever
            // candidates have been gathered by then.
            gathered.await(10, TimeUnit.SECONDS)
            // The local description includes the gathered candidates. The created description is
            // the fallback when none is set.
            return peer.localDescription?.description ?: checkNotNull(description).description
        }
    }

    private fun peerConnection(onTrack: (Any?) -> Unit): Connection {
        // Each connection initializes WebRTC again and gets its own EglBase and factory. Callers
        // report any failure from here as the library being missing.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions())
        val egl = EglBase.create()
        val factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        return Connection(egl, factory, onTrack)
    }

    /**
     * Used as is for the set calls. Any create or set failure is shown through the viewer status,
     * and describe overrides only onCreateSuccess.
     */
    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = Unit

        override fun onSetSuccess() = Unit

        override fun onCreateFailure(error: String) = CastRuntime.showViewerStatus("The remote connection failed: $error.")

        override fun onSetFailure(error: String) = CastRuntime.showViewerStatus("The remote connection failed: $error.")
    }

    /** A received frame as a Bitmap, through NV21 and JPEG. */
    private fun toBitmap(frame: VideoFrame): Bitmap? {
        // toI420 gives a buffer that must be released; the finally block below does this even when
        // compression throws.
        val i420 = frame.buffer.toI420() ?: return null
        try {
            val width = i420.width
            val height = i420.height
            // NV21 size is the luma plane plus half of it for the chroma pairs. For example,
            // 1280x720 needs 921600 + 460800 = 1382400 bytes.
            val nv21 = ByteArray(width * height * 3 / 2)
            val luma = i420.dataY
            for (row in 0 until height) {
                // Copied row by row because strideY can be wider than width, and the padding must
                // not enter the image.
                luma.position(row * i420.strideY)
                luma.get(nv21, row * width, width)
            }
            var index = width * height
            for (row in 0 until height / 2) {
                for (column in 0 until width / 2) {
                    // NV21 interleaves V before U, one pair per 2x2 block, read from the
                    // half-width, half-height chroma planes with their own strides.
                    nv21[index++] = i420.dataV.get(row * i420.strideV + column)
                    nv21[index++] = i420.dataU.get(row * i420.strideU + column)
                }
            }
            // The frame is compressed to JPEG at quality 80, then decoded back into a Bitmap.
            val jpeg = ByteArrayOutputStream().also { YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 80, it) }.toByteArray()
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        } finally {
            i420.release()
        }
    }
}
