package com.zero.legalcast.sharing

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.zero.legalcast.subscription.SubscriptionManager
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Pairs with nearby phones (a QR-announced Wi-Fi network or a local P2P group) and moves files over
 * a TCP channel on FILE_PORT. A pair's connection carries messages of a type byte and a payload:
 * 'P' the pairing hello and its answer, 'S' a control signal, 'F' a file's header, 'C' a chunk,
 * 'E' a file's end and 'X' the close. Transfers are reported through onStatus as transfer events
 * (transferEvent / parseTransferEvent).
 */
class FileShareManager(
    private val context: Context,
    val localId: String,
    val localName: String,
    private var onPeer: (SharePeer) -> Unit,
    var onPaired: (SharePeer) -> Unit,
    private var onDisconnected: (SharePeer) -> Unit,
    var onStatus: (String) -> Unit,
    private var onSignal: (String) -> Unit,
    private var onRadarPeer: (ShareRadarPeer) -> Unit,
    private val port: Int = FILE_PORT,
) {
    val peers = ConcurrentHashMap<String, SharePeer>()
    val pairedPeers = ConcurrentHashMap<String, SharePeer>()
    val directWifiCallbacks = ConcurrentHashMap<String, ConnectivityManager.NetworkCallback>()
    val pairingGeneration = AtomicLong()

    @Volatile var radarSessionActive = false

    @Volatile var radarCreateMode = false

    private val pairs = ConcurrentHashMap<String, SharePair>()
    private val connectivity = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
    private val p2p = context.getSystemService(WifiP2pManager::class.java)
    private val channel = runCatching { p2p?.initialize(context, Looper.getMainLooper(), null) }.getOrNull()
    private val qrHost = QrWifiNetworkHost(context, p2p, channel)
    private var server: ServerSocket? = null
    private var discoveryRetries = 0

    @Volatile private var pairingToken: String? = null

    @Volatile private var paused = false

    /** Opens the file channel for pairs that the other phone starts. */
    fun start() {
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        server = socket
        thread(name = "share-listener", isDaemon = true) {
            while (true) {
                val incoming = runCatching { socket.accept() }.getOrNull() ?: return@thread
                thread(name = "share-pair-in") { runCatching { acceptPair(incoming) }.onFailure { incoming.close() } }
            }
        }
    }

    private fun acceptPair(socket: Socket) {
        val pair = SharePair(socket)
        val hello = pair.readHello() ?: return pair.close()
        val token = hello.optString("token")
        val expected = token == pairingToken || (token == RADAR_TOKEN && (radarCreateMode || radarSessionActive))
        pair.send('P', JSONObject().put("ok", expected).put("id", localId).put("name", localName).put("platform", "Android").toString())
        if (!expected) return pair.close()
        val peer = SharePeer(hello.getString("id"), hello.optString("name"), socket.inetAddress.hostAddress.orEmpty(), port, hello.optString("platform"))
        register(peer, pair)
        onPaired(peer)
        onStatus("Connected with ${peer.name}.")
    }

    private fun register(peer: SharePeer, pair: SharePair) {
        pairs.put(peer.id, pair)?.close()
        peers[peer.id] = peer
        pairedPeers[peer.id] = peer
        thread(name = "share-pair-${peer.id}") { pair.readLoop(peer) }
    }

    /** Pairs with the peer over TCP, trying its address and then each fallback address. */
    fun sendTcpPair(
        peer: SharePeer,
        fileToken: String,
        primaryNetwork: Network?,
        fallbackPeerAddresses: List<String>,
        onSuccess: (SharePeer) -> Unit,
        onFailure: () -> Unit,
    ) {
        thread(name = "share-pair-out") {
            val addresses = (listOf(peer.address) + fallbackPeerAddresses).filter { it.isNotBlank() }.distinct()
            for (address in addresses) {
                // A socket of the joined network, else one of the process, which the caller bound to it.
                val socket = runCatching { checkNotNull(primaryNetwork).socketFactory.createSocket().apply { connect(InetSocketAddress(address, peer.port), 4_000) } }
                    .recoverCatching { Socket().apply { connect(InetSocketAddress(address, peer.port), 4_000) } }
                    .getOrNull() ?: continue
                val pair = SharePair(socket)
                pair.send('P', JSONObject().put("token", fileToken).put("id", localId).put("name", localName).put("platform", "Android").toString())
                val answer = pair.readHello()
                if (answer?.optBoolean("ok") != true) {
                    pair.close()
                    continue
                }
                val paired = SharePeer(answer.getString("id"), answer.optString("name"), address, peer.port, answer.optString("platform"))
                register(paired, pair)
                return@thread onSuccess(paired)
            }
            onFailure()
        }
    }

    fun refresh() {
        pairedPeers.values.forEach(onPeer)
        pulseControlSignalsFromService()
    }

    fun updateCallbacks(
        onPeer: (SharePeer) -> Unit,
        onPaired: (SharePeer) -> Unit,
        onDisconnected: (SharePeer) -> Unit,
        onStatus: (String) -> Unit,
        onSignal: (String) -> Unit,
        onRadarPeer: (ShareRadarPeer) -> Unit,
    ) {
        this.onPeer = onPeer
        this.onPaired = onPaired
        this.onDisconnected = onDisconnected
        this.onStatus = onStatus
        this.onSignal = onSignal
        this.onRadarPeer = onRadarPeer
    }

    fun markPeerSeen(peer: SharePeer) {
        val seen = peer.copy(lastSeen = System.currentTimeMillis())
        peers[peer.id] = seen
        onPeer(seen)
    }

    fun currentPairedPeer(selectedId: String?): SharePeer? =
        selectedId?.let { pairedPeers[it] } ?: pairedPeers.values.firstOrNull()

    /**
     * Prepares this phone's QR network and answers the payload the other phone scans:
     * ZERO_SHARE_WIFI_QR_V1|ssid|password|address|port|token|id|name|band|5 or 2.
     */
    fun preparePairingPayload(fiveGhz: Boolean, onReady: (Result<String>) -> Unit) {
        qrHost.prepare(fiveGhz) { result ->
            onReady(
                result.map { network ->
                    val token = UUID.randomUUID().toString()
                    pairingToken = token
                    listOf(
                        "ZERO_SHARE_WIFI_QR_V1", network.ssid, network.password, network.hostAddress, port.toString(),
                        token, localId, localName.replace("|", " "), network.band, if (network.frequencyMhz in 4900..5895) "5" else "2",
                    ).joinToString("|")
                },
            )
        }
    }

    /** Joins the payload's network and pairs there; a payload without a network pairs at once. */
    fun connectPairingPayload(payload: String): SharePeer? {
        val fields = payload.trim().split("|")
        if (fields.size < 10 || fields[0] != "ZERO_SHARE_WIFI_QR_V1") return null
        val peer = SharePeer(fields[6], fields[7], fields[3], fields[4].toIntOrNull() ?: FILE_PORT, "Android")
        val generation = pairingGeneration.incrementAndGet()
        if (fields[1].isBlank()) {
            sendTcpPair(peer, fields[5], null, emptyList(), { onPaired(it) }) { onStatus("Pairing failed. Try again.") }
            return peer
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onStatus("Joining a sharing QR network needs Android 10 or newer.")
            return null
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(fields[1]).setWpa2Passphrase(fields[2]).build())
            .build()
        val callback = DirectWifiNetworkCallback(generation, this, peer, connectivity, fields[5])
        directWifiCallbacks.put(peer.id, callback)?.let { old -> runCatching { connectivity.unregisterNetworkCallback(old) } }
        connectivity.requestNetwork(request, callback)
        return null
    }

    /** Closes the group this phone joined or owned, before a new QR is scanned. */
    fun prepareForQr(onReady: (Result<Unit>) -> Unit) = qrHost.prepareToJoin(onReady = onReady)

    fun checkFiveGhzSharingSupport(onReady: (Result<Unit>) -> Unit) {
        val wifi = context.getSystemService(WifiManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && wifi?.is5GHzBandSupported == true) {
            onReady(Result.success(Unit))
        } else {
            onReady(Result.failure(IllegalStateException("This phone cannot create a 5 GHz sharing network.")))
        }
    }

    /** Closes the QR network, then creates the local P2P group. */
    fun startRadarCreate() {
        val manager = p2p
        val activeChannel = channel
        if (manager == null || activeChannel == null) return onStatus("Wi-Fi Direct is not available on this phone.")
        radarCreateMode = true
        onStatus("Creating a local P2P group...")
        qrHost.stop { createRadarGroup(this, manager, activeChannel, SubscriptionManager.isPremium(context)) }
    }

    fun startRadarDiscovery() {
        val manager = p2p
        val activeChannel = channel
        if (manager == null || activeChannel == null) return onStatus("Wi-Fi Direct is not available on this phone.")
        radarCreateMode = false
        discoveryRetries = 0
        onStatus("Searching for nearby local P2P groups...")
        startWifiDirectDiscovery(manager, activeChannel)
    }

    /** DNS-SD service discovery: each group's service record becomes a ShareRadarPeer. Retried a few times. */
    fun startWifiDirectDiscovery(manager: WifiP2pManager, channel: WifiP2pManager.Channel) {
        if (discoveryRetries++ > 5) return onStatus("Local P2P discovery is unavailable. Try again.")
        runCatching {
            manager.setDnsSdResponseListeners(channel, { _, _, _ -> }) { _, record, device ->
                if (record["app"] == SERVICE_APP && record["id"] != localId) {
                    onRadarPeer(
                        ShareRadarPeer(
                            record["id"].orEmpty(), record["name"].orEmpty(), device.deviceAddress.orEmpty(),
                            record["platform"].orEmpty(), record["ssid"].orEmpty(), record["password"].orEmpty(),
                        ),
                    )
                }
            }
            manager.clearServiceRequests(channel, ClearGroupListener())
            manager.addServiceRequest(channel, WifiP2pDnsSdServiceRequest.newInstance(), AddRadarServiceRequestListener(manager, channel, this))
            manager.discoverPeers(channel, PeerRefreshRetryListener(this, manager, channel))
        }.onFailure { onStatus("Local P2P discovery is unavailable on this phone.") }
    }

    /** Joins the chosen group's network and pairs there. */
    fun connectRadarPeer(peer: ShareRadarPeer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return onStatus("Local P2P needs Android 10 or newer.")
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(peer.ssid).setWpa2Passphrase(peer.password).build())
            .build()
        connectivity.requestNetwork(request, RadarWifiNetworkCallback(connectivity, this, peer))
    }

    fun stopRadarDiscovery() {
        val manager = p2p ?: return
        val activeChannel = channel ?: return
        runCatching {
            manager.clearServiceRequests(activeChannel, ClearGroupListener())
            manager.stopPeerDiscovery(activeChannel, ClearGroupListener())
            if (radarCreateMode) manager.clearLocalServices(activeChannel, ClearGroupListener())
        }
        if (radarCreateMode) manager.removeGroup(activeChannel, ClearGroupListener())
        radarCreateMode = false
        onStatus("Local P2P stopped.")
    }

    /** Reasons a 5 GHz group may be retried on the automatic band. */
    fun shouldFallbackToAutoBand(reason: Int): Boolean = reason == WifiP2pManager.ERROR || reason == WifiP2pManager.BUSY

    fun p2pFailureReason(reason: Int): String =
        when (reason) {
            WifiP2pManager.P2P_UNSUPPORTED -> "Wi-Fi Direct is not supported"
            WifiP2pManager.BUSY -> "Wi-Fi Direct is busy"
            WifiP2pManager.NO_SERVICE_REQUESTS -> "no service requests"
            else -> "internal error $reason"
        }

    /** The network's IPv4 gateway: the group owner on a QR or local P2P network. */
    fun wifiGatewayFor(connectivity: ConnectivityManager, network: Network): String =
        connectivity.getLinkProperties(network)?.routes
            ?.firstOrNull { it.gateway is Inet4Address && !it.gateway!!.isAnyLocalAddress }
            ?.gateway?.hostAddress.orEmpty()

    /** Likely owner addresses on the network: x.y.z.1 of each IPv4 link address. */
    fun hotspotHostCandidates(connectivity: ConnectivityManager, network: Network): List<String> =
        connectivity.getLinkProperties(network)?.linkAddresses.orEmpty()
            .mapNotNull { (it.address as? Inet4Address)?.hostAddress }
            .map { it.substringBeforeLast('.') + ".1" }
            .distinct()

    /** Sends each uri with its name, size and type, reporting progress as transfer events. */
    fun sendFiles(peer: SharePeer, uris: List<Uri>) {
        // A cancelled pick sends nothing and reports nothing.
        if (uris.isEmpty()) return
        val pair = pairs[peer.id] ?: return onStatus("${peer.name} is not paired. Pair again.")
        thread(name = "share-send") {
            val sent = uris.all { uri -> runCatching { sendFile(pair, uri) }.isSuccess }
            onStatus(if (sent) "Files sent to ${peer.name}." else "Transfer to ${peer.name} failed.")
        }
    }

    private fun sendFile(pair: SharePair, uri: Uri) {
        val resolver = context.contentResolver
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    name = it.getString(0) ?: name
                    size = it.getLong(1)
                }
            }
        }
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val id = UUID.randomUUID().toString()
        checkNotNull(resolver.openInputStream(uri)).use { input ->
            if (size < 0) size = input.available().toLong()
            pair.send('F', JSONObject().put("id", id).put("name", name).put("size", size).put("mime", mime).toString())
            val started = System.currentTimeMillis()
            val buffer = ByteArray(CHUNK)
            var done = 0L
            while (true) {
                while (paused) Thread.sleep(100)
                val read = input.read(buffer)
                if (read < 0) break
                pair.sendChunk(buffer, read)
                val before = percentOf(done, size)
                done += read
                // One event per percent, not per chunk.
                if (percentOf(done, size) != before) onStatus(transferEvent(id, "send", name, uri, done, size, started, mime))
            }
            pair.send('E', id)
            onStatus(transferEvent(id, "send", name, uri, size, size, started, mime))
        }
    }

    fun setTransfersPaused(paused: Boolean) {
        this.paused = paused
    }

    /** The picker takes the user away: a signal now keeps the pair from looking idle to the peer. */
    fun keepPairAliveForExternalPicker() {
        pulseControlSignalsFromService()
    }

    /** Sends a control signal on every pair; true when one went out. */
    fun pulseControlSignalsFromService(): Boolean =
        pairs.entries.count { (id, pair) -> pair.send('S', "ping").also { if (it) onSignal("SIGNAL_SEND|$id") } } > 0

    fun hasActivePairs(): Boolean = pairs.isNotEmpty()

    /** Closes the pair on both sides. */
    fun disconnectPeer(peer: SharePeer?) {
        val target = peer ?: return
        pairs.remove(target.id)?.let {
            it.send('X', "close")
            it.close()
        }
        forget(target)
    }

    private fun forget(peer: SharePeer) {
        pairedPeers.remove(peer.id)
        peers.remove(peer.id)
        directWifiCallbacks.remove(peer.id)?.let { callback -> runCatching { connectivity.unregisterNetworkCallback(callback) } }
        onSignal("SIGNAL_CLOSE|${peer.id}")
    }

    /** Stops a pairing in progress: its QR network and its network requests close. */
    fun cancelPairing() {
        pairingGeneration.incrementAndGet()
        pairingToken = null
        directWifiCallbacks.keys.toList().forEach { id ->
            if (!pairs.containsKey(id)) directWifiCallbacks.remove(id)?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        }
        qrHost.stop()
    }

    /** Where a received file goes: Download/Zero Cast, through MediaStore from Android 10. */
    private fun openDownload(name: String, mime: String): Pair<Uri, OutputStream> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Zero Cast")
                }
                val uri = checkNotNull(context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
                return uri to checkNotNull(context.contentResolver.openOutputStream(uri))
            }
        }
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zero Cast").apply { mkdirs() }
        val file = File(folder, name.replace('/', '_'))
        return Uri.fromFile(file) to file.outputStream()
    }

    /** One pair's connection. */
    private inner class SharePair(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = DataOutputStream(socket.getOutputStream().buffered())

        @Synchronized
        fun send(type: Char, text: String): Boolean =
            runCatching {
                output.writeByte(type.code)
                output.writeUTF(text)
                output.flush()
            }.isSuccess

        @Synchronized
        fun sendChunk(bytes: ByteArray, length: Int) {
            output.writeByte('C'.code)
            output.writeInt(length)
            output.write(bytes, 0, length)
            output.flush()
        }

        fun readHello(): JSONObject? =
            runCatching {
                socket.soTimeout = 10_000
                check(input.readByte().toInt().toChar() == 'P')
                JSONObject(input.readUTF()).also { socket.soTimeout = 0 }
            }.getOrNull()

        /** Signals, files and the close, until the connection ends. */
        fun readLoop(peer: SharePeer) {
            var file: OutputStream? = null
            var header = JSONObject()
            var target = Uri.EMPTY
            var done = 0L
            var started = 0L
            runCatching {
                while (true) {
                    when (input.readByte().toInt().toChar()) {
                        'S' -> {
                            input.readUTF()
                            onSignal("SIGNAL_RECEIVE|${peer.id}")
                        }
                        'F' -> {
                            header = JSONObject(input.readUTF())
                            val opened = openDownload(header.getString("name"), header.optString("mime"))
                            target = opened.first
                            file = opened.second
                            done = 0L
                            started = System.currentTimeMillis()
                        }
                        'C' -> {
                            val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
                            checkNotNull(file).write(bytes)
                            val before = percentOf(done, header.getLong("size"))
                            done += bytes.size
                            if (percentOf(done, header.getLong("size")) != before) {
                                onStatus(transferEvent(header.getString("id"), "receive", header.getString("name"), target, done, header.getLong("size"), started, header.optString("mime")))
                            }
                        }
                        'E' -> {
                            input.readUTF()
                            file?.close()
                            file = null
                            val size = header.getLong("size")
                            onStatus(transferEvent(header.getString("id"), "receive", header.getString("name"), target, size, size, started, header.optString("mime")))
                            onStatus("Files received from ${peer.name}.")
                        }
                        'X' -> break
                        else -> input.readUTF()
                    }
                }
            }
            runCatching { file?.close() }
            close()
            if (pairs.remove(peer.id, this)) {
                forget(peer)
                onDisconnected(peer)
            }
        }

        fun close() {
            runCatching { socket.close() }
        }
    }

    companion object {
        const val FILE_PORT = 45657
        const val RADAR_TOKEN = "ZERO_SHARE_RADAR_LOCAL_V1"
        const val SERVICE_APP = "zerocast"
        private const val CHUNK = 64 * 1024
    }
}

/**
 * A transfer event as onStatus reports it:
 * TRANSFER|id|direction|progress|sizeBytes|bytesPerSecond|mime|uri|name (the name last, as it may hold "|").
 */
internal fun transferEvent(id: String, direction: String, name: String, uri: Uri, done: Long, size: Long, startedAt: Long, mime: String): String {
    val progress = percentOf(done, size)
    val seconds = ((System.currentTimeMillis() - startedAt) / 1000.0).coerceAtLeast(0.001)
    return "TRANSFER|$id|$direction|$progress|$size|${(done / seconds).toLong()}|$mime|$uri|$name"
}

private fun percentOf(done: Long, size: Long): Int = if (size <= 0L) 100 else (done * 100 / size).toInt().coerceIn(0, 100)

/** Creates the local P2P group once the QR network is closed, and registers its app service. */
internal fun createRadarGroup(
    shareManager: FileShareManager,
    manager: WifiP2pManager,
    channel: WifiP2pManager.Channel,
    preferFiveGhz: Boolean,
) {
    val ssid = "DIRECT-ZR-" + UUID.randomUUID().toString().take(6)
    val password = UUID.randomUUID().toString().replace("-", "").take(16)
    val listener = CreateGroupListener(shareManager, manager, channel, preferFiveGhz)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Older phones choose the group's name and band themselves.
        manager.createGroup(channel, listener)
    } else {
        val band = if (preferFiveGhz) WifiP2pConfig.GROUP_OWNER_BAND_5GHZ else WifiP2pConfig.GROUP_OWNER_BAND_AUTO
        manager.createGroup(channel, WifiP2pConfig.Builder().setNetworkName(ssid).setPassphrase(password).setGroupOperatingBand(band).build(), listener)
    }
    val record = mapOf(
        "app" to FileShareManager.SERVICE_APP,
        "id" to shareManager.localId,
        "name" to shareManager.localName,
        "platform" to "Android",
        "ssid" to ssid,
        "password" to password,
    )
    val service = WifiP2pDnsSdServiceInfo.newInstance(shareManager.localName, "_zerocast._tcp", record)
    runCatching { manager.clearLocalServices(channel, RegisterRadarServiceListener(manager, channel, service, shareManager)) }
        .onFailure { shareManager.onStatus("Local P2P group started, but app discovery is unavailable.") }
}
