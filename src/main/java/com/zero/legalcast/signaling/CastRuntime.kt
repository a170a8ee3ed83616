package com.zero.legalcast.signaling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.settings.RemoteControlService
import com.zero.legalcast.subscription.SubscriptionManager
import com.zero.legalcast.viewer.CastViewerActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * LAN casting. Every instance announces itself by UDP broadcast on DISCOVERY_PORT and listens for
 * the others; a TCP listener on LISTENER_PORT takes cast requests. A connection carries messages of
 * a type byte and a payload: 'J' a JSON control message, 'F' a JPEG frame with its send time.
 */
object CastRuntime {
    const val DISCOVERY_PORT = 45654
    const val LISTENER_PORT = 45656
    private const val LOST_AFTER_MS = 6_000L

    private lateinit var appContext: Context
    private val trusted = mutableStateListOf<TrustedDevice>()
    private val sharing = mutableStateOf(false)
    private val frame = mutableStateOf<Bitmap?>(null)
    private val status = mutableStateOf("Waiting for the shared screen...")
    private val metrics = mutableStateOf(StreamMetrics())
    private val heard = ConcurrentHashMap<String, Pair<CastDevice, Long>>()
    private val pending = ConcurrentHashMap<String, CastSession>()
    private var onFound: (CastDevice) -> Unit = {}
    private var onLost: (String) -> Unit = {}
    private var discoveryStarted = false
    private var listener: ServerSocket? = null

    /** The connection this screen is shared over, while sharing. */
    @Volatile
    var sharerSession: CastSession? = null
        private set

    @Volatile
    private var viewerSession: CastSession? = null

    val localDeviceId: String get() = store().getString("device_id", null).orEmpty()

    val trustedDevices: List<TrustedDevice> get() = trusted

    val screenSharingActive: Boolean get() = sharing.value || RemoteWebRtcRuntime.sharingActive

    val latestViewerFrame: Bitmap? get() = frame.value

    val viewerConnectionStatus: String get() = status.value

    val liveMetrics: StreamMetrics get() = metrics.value

    private val localName: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android device" }

    private fun store() = appContext.getSharedPreferences("zero_cast_runtime", Context.MODE_PRIVATE)

    /** Loads the install's id and trusted devices, once per application. */
    @Synchronized
    fun init(context: Context) {
        if (::appContext.isInitialized && appContext === context.applicationContext) return
        appContext = context.applicationContext
        if (store().getString("device_id", null) == null) store().edit().putString("device_id", UUID.randomUUID().toString()).apply()
        val saved = JSONArray(store().getString("trusted", "[]"))
        trusted.clear()
        trusted += List(saved.length()) { saved.getJSONObject(it) }.map { TrustedDevice(it.getString("id"), it.getString("name")) }
    }

    fun trustedDeviceIds(): List<String> = trusted.map { it.id }

    fun forgetTrustedDevice(deviceId: String) {
        trusted.removeAll { it.id == deviceId }
        saveTrusted()
    }

    private fun saveTrusted() {
        val rows = JSONArray(trusted.map { JSONObject().put("id", it.id).put("name", it.name) })
        store().edit().putString("trusted", rows.toString()).apply()
    }

    /** Announces this device every 2 s and reports the others: found when first heard, lost after silence. */
    @Synchronized
    fun startDiscovery(onFound: (CastDevice) -> Unit, onLost: (String) -> Unit) {
        this.onFound = onFound
        this.onLost = onLost
        heard.values.forEach { onFound(it.first) }
        if (discoveryStarted) return
        discoveryStarted = true
        val socket = DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(DISCOVERY_PORT))
        }
        thread(name = "cast-discovery-listen", isDaemon = true) {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(packet) }.onFailure { return@thread }
                val parts = String(packet.data, 0, packet.length).split("|")
                if (parts.size < 4 || parts[0] != "ZERO_CAST_V1" || parts[1] == localDeviceId) continue
                val device = CastDevice(parts[1], parts[2], packet.address.hostAddress.orEmpty(), "Android", port = parts[3].toIntOrNull() ?: LISTENER_PORT)
                val before = heard.put(device.id, device to System.currentTimeMillis())
                if (before?.first != device) this.onFound(device)
            }
        }
        thread(name = "cast-discovery-announce", isDaemon = true) {
            while (true) {
                val announcement = "ZERO_CAST_V1|$localDeviceId|$localName|$LISTENER_PORT".toByteArray()
                broadcastAddresses().forEach { address ->
                    runCatching { socket.send(DatagramPacket(announcement, announcement.size, address, DISCOVERY_PORT)) }
                }
                val now = System.currentTimeMillis()
                heard.filterValues { now - it.second > LOST_AFTER_MS }.keys.forEach { id ->
                    heard.remove(id)
                    this.onLost(id)
                }
                Thread.sleep(2_000)
            }
        }
    }

    /** The broadcast address of each network this device is on. */
    private fun broadcastAddresses(): List<InetAddress> =
        runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses.asSequence() }
                .mapNotNull { it.broadcast }
                .toList()
        }.getOrDefault(emptyList())

    /** Takes cast requests on LISTENER_PORT: a trusted asker goes straight to capture, others to the prompt. */
    @Synchronized
    fun startListener() {
        if (listener != null) return
        val server = runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(LISTENER_PORT)) } }.getOrNull() ?: return
        listener = server
        thread(name = "cast-listener", isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: return@thread
                thread(name = "cast-request") { runCatching { takeRequest(CastSession(socket)) } }
            }
        }
    }

    private fun takeRequest(session: CastSession) {
        val request = session.readControl() ?: return session.close()
        if (request.optString("type") != "request") return session.close()
        val requestId = UUID.randomUUID().toString()
        session.peerId = request.getString("id")
        session.peerName = request.optString("name").ifBlank { "A nearby device" }
        session.remoteControl = request.optBoolean("remoteControl")
        pending[requestId] = session
        appContext.startActivity(
            Intent(appContext, CastRequestActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(CastRequestActivity.EXTRA_REQUEST_ID, requestId)
                .putExtra(CastRequestActivity.EXTRA_REQUESTER_NAME, session.peerName)
                .putExtra(CastRequestActivity.EXTRA_REMOTE_CONTROL, session.remoteControl)
                .putExtra(CastRequestActivity.EXTRA_TRUSTED, trusted.any { it.id == session.peerId }),
        )
    }

    /** Ready on the prompt: the asker becomes a trusted device. */
    fun allowRequest(requestId: String) {
        val session = pending[requestId] ?: return
        trust(session.peerId, session.peerName)
    }

    fun trust(deviceId: String, name: String) {
        if (trusted.none { it.id == deviceId }) {
            trusted += TrustedDevice(deviceId, name)
            saveTrusted()
        }
    }

    /** The viewer's status line, shown until the first frame; remote casting reports here too. */
    fun showViewerStatus(text: String) {
        status.value = text
    }

    fun showViewerFrame(bitmap: Bitmap?) {
        frame.value = bitmap
    }

    /** Deny on the prompt, or a refused capture: the asker is told and the connection closes. */
    fun denyRequest(requestId: String) {
        val session = pending.remove(requestId) ?: return
        session.sendControl(JSONObject().put("type", "denied"))
        session.close()
    }

    /** Capture was granted: the asker is told, and the listener service streams the screen to it. */
    fun startSharing(requestId: String, resultCode: Int, captureData: Intent) {
        val session = pending.remove(requestId) ?: return
        sharerSession?.close()
        sharerSession = session
        sharing.value = true
        session.sendControl(JSONObject().put("type", "accepted"))
        QuickCastListenerService.startCapture(appContext, resultCode, captureData)
        thread(name = "cast-sharer") {
            while (true) {
                val message = session.readControl() ?: break
                when (message.optString("type")) {
                    "quality" -> session.quality = message
                    "tap" -> performTap(session.remoteControl, message)
                    "close" -> break
                }
            }
            endSharing(session)
        }
    }

    /** A viewer's tap, performed only when the accepted request asked for remote control and this phone allows it. */
    fun performTap(remoteControlRequested: Boolean, tap: JSONObject) {
        if (remoteControlRequested && CastPreferences(appContext).remoteControlEnabled) {
            RemoteControlService.instance?.tap(tap.getDouble("x").toFloat(), tap.getDouble("y").toFloat(), tap.optBoolean("double"))
        }
    }

    private fun endSharing(session: CastSession) {
        session.close()
        if (sharerSession === session) {
            sharerSession = null
            sharing.value = false
        }
    }

    fun stopActiveScreenSharing(activity: Activity) {
        sharerSession?.let {
            it.sendControl(JSONObject().put("type", "close"))
            endSharing(it)
        }
        RemoteWebRtcRuntime.stopSharer()
    }

    /** Asks the device for its screen; on acceptance the viewer opens and shows its frames. */
    fun requestCast(device: CastDevice, highQuality: Boolean, onStatus: (String) -> Unit) {
        thread(name = "cast-request-${device.id}") {
            val session = runCatching {
                CastSession(Socket().apply { connect(InetSocketAddress(device.address, device.port.takeIf { it > 0 } ?: LISTENER_PORT), 5_000) })
            }.getOrElse { return@thread onStatus("Could not reach ${device.name}.") }
            session.sendControl(
                JSONObject().put("type", "request").put("id", localDeviceId).put("name", localName)
                    .put("remoteControl", highQuality).put("highQuality", highQuality),
            )
            onStatus("Request sent to ${device.name}. Waiting for an answer...")
            val answer = session.readControl()?.optString("type")
            if (answer != "accepted") {
                session.close()
                return@thread onStatus(if (answer == "denied") "${device.name} denied the request." else "Could not reach ${device.name}.")
            }
            onStatus("Casting from ${device.name}.")
            viewerSession?.close()
            viewerSession = session
            frame.value = null
            status.value = "Connected to ${device.name}. Waiting for the first frame..."
            appContext.startActivity(Intent(appContext, CastViewerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            receiveFrames(session)
        }
    }

    private fun receiveFrames(session: CastSession) {
        var windowStart = System.currentTimeMillis()
        var frames = 0
        var bytes = 0L
        while (true) {
            val message = session.read() ?: break
            if (message is JSONObject) {
                if (message.optString("type") == "close") break else continue
            }
            val (sentAt, jpeg) = message as Pair<*, *>
            val data = jpeg as ByteArray
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: continue
            frame.value = bitmap
            frames += 1
            bytes += data.size
            val now = System.currentTimeMillis()
            if (now - windowStart >= 1_000 || metrics.value.width == 0) {
                val seconds = ((now - windowStart) / 1000.0).coerceAtLeast(0.001)
                metrics.value = StreamMetrics((frames / seconds).toInt(), (bytes * 8 / 1000 / seconds).toInt(), bitmap.width, bitmap.height, (now - sentAt as Long).coerceAtLeast(0L))
                windowStart = now
                frames = 0
                bytes = 0L
            }
        }
        session.close()
        if (viewerSession === session) {
            viewerSession = null
            frame.value = null
            metrics.value = StreamMetrics()
            status.value = "Screen sharing ended."
        }
    }

    /** The viewer's quality: the premium settings, or the free plan's 720p at 30 fps. */
    fun sendViewerQualitySettings(activity: Activity) {
        val session = viewerSession ?: return
        val quality = CastPreferences(activity).qualitySettings(SubscriptionManager.isPremium(activity))
        thread(name = "cast-quality") {
            session.sendControl(
                JSONObject().put("type", "quality").put("resolutionHeight", quality.resolutionHeight)
                    .put("framesPerSecond", quality.framesPerSecond).put("adaptiveQuality", quality.adaptiveQuality)
                    .put("lowLatency", quality.lowLatency).put("networkPriority", quality.networkPriority),
            )
        }
    }

    /** A tap on the viewer, relative to the frame (0..1 on each side), to the LAN or the remote sharer. */
    fun sendTap(x: Float, y: Float, double: Boolean) {
        val tap = JSONObject().put("type", "tap").put("x", x.toDouble()).put("y", y.toDouble()).put("double", double)
        val session = viewerSession ?: return RemoteWebRtcRuntime.sendControl(tap)
        thread(name = "cast-tap") { session.sendControl(tap) }
    }

    /** The viewer ended: so does its session, on the LAN with the protocol's close. */
    fun closeViewer() {
        viewerSession?.let { session ->
            thread(name = "cast-close") {
                session.sendControl(JSONObject().put("type", "close"))
                session.close()
            }
        }
        RemoteWebRtcRuntime.closeViewer()
    }
}

/** One cast connection: control messages and frames, written one at a time. */
class CastSession(private val socket: Socket) {
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = DataOutputStream(socket.getOutputStream().buffered())
    var peerId = ""
    var peerName = ""

    /** Whether the request asked for remote touch control. */
    var remoteControl = false

    /** The quality the viewer asked for last, or null for the free plan's. */
    @Volatile
    var quality: JSONObject? = null

    @Synchronized
    fun sendControl(message: JSONObject) = write { output.writeByte('J'.code); output.writeUTF(message.toString()) }

    @Synchronized
    fun sendFrame(jpeg: ByteArray) = write {
        output.writeByte('F'.code)
        output.writeLong(System.currentTimeMillis())
        output.writeInt(jpeg.size)
        output.write(jpeg)
    }

    private fun write(block: () -> Unit): Boolean = runCatching { block(); output.flush() }.isSuccess

    /** The next message: a JSONObject, or the send time and bytes of a frame; null once closed. */
    fun read(): Any? = runCatching {
        when (input.readByte().toInt().toChar()) {
            'J' -> JSONObject(input.readUTF())
            'F' -> {
                val sentAt = input.readLong()
                sentAt to ByteArray(input.readInt()).also { input.readFully(it) }
            }
            else -> null
        }
    }.getOrNull()

    fun readControl(): JSONObject? {
        while (true) {
            val message = read() ?: return null
            if (message is JSONObject) return message
        }
    }

    /** Runs when the connection closes: the capture stops with it. */
    @Volatile
    var onClose: () -> Unit = {}

    fun close() {
        runCatching { socket.close() }
        onClose()
    }
}
