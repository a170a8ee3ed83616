/*
 * Runs two or three FileShareManager instances in one process, each on its own free loopback port,
 * to test pairing, file transfer, QR joining and Wi-Fi Direct failure reports. The Phone helper
 * routes a manager's paired, closed and status callbacks into queues. nextStatus runs the main
 * looper while it polls, so Wi-Fi Direct answers delivered there get processed. Robolectric's
 * ConnectivityManager and WifiP2pManager shadows fire network callbacks and inject failures. After
 * each test, every manager disconnects its paired peers.
 */
package com.zero.legalcast.sharing

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.parseTransferEvent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileShareManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every Phone adds its manager here, so closeAll can disconnect them all after the test.
     */
    private val managers = mutableListOf<FileShareManager>()

    /** A manager with its own free port, whose events land in the queues. */
    private inner class Phone(id: String) {
        val statuses = LinkedBlockingQueue<String>()
        val paired = LinkedBlockingQueue<SharePeer>()
        val closed = LinkedBlockingQueue<SharePeer>()
        // ServerSocket(0) finds a free port and closes at once, leaving the port for the manager
        // to bind.
        val port = ServerSocket(0).use { it.localPort }
        // The fifth, sixth and seventh arguments receive paired peers, closed peers and status
        // strings; the other callbacks are empty.
        val manager = FileShareManager(context, id, "Phone $id", {}, paired::put, closed::put, statuses::put, {}, {}, port).also {
            it.start()
            managers += it
        }

        // A SharePeer pointing at this manager on loopback, the way another phone would dial it.
        fun peer() = SharePeer(manager.localId, manager.localName, "127.0.0.1", port, "Android")

        /** The next status that matches; the main looper runs meanwhile, as Wi-Fi Direct answers there. */
        fun nextStatus(accept: (String) -> Boolean): String {
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // The 50 ms poll keeps the loop running the looper; statuses that don't match are
                // dropped.
                val status = statuses.poll(50, TimeUnit.MILLISECONDS) ?: continue
                if (accept(status)) return status
            }
            error("no status")
        }
    }

    @After
    fun closeAll() = managers.forEach { manager -> manager.pairedPeers.values.toList().forEach(manager::disconnectPeer) }

    @Test
    fun pairedPhonesMoveAFileThatWaitsWhilePausedAndCloseTogether() {
        val receiver = Phone("rx")
        val sender = Phone("tx")
        // The receiving side sets radarCreateMode before the RADAR_TOKEN pair request, as every
        // receiving phone in these tests does.
        receiver.manager.radarCreateMode = true
        val done = LinkedBlockingQueue<SharePeer>()
        // The success callback gives the sender its peer through done; the failure callback
        // throws.
        sender.manager.sendTcpPair(receiver.peer(), FileShareManager.RADAR_TOKEN, null, emptyList(), done::put) { error("pairing failed") }
        val peer = done.poll(10, TimeUnit.SECONDS)!!
        assertEquals("Phone tx", receiver.paired.poll(5, TimeUnit.SECONDS)!!.name)

        // 300,000 random bytes produce several progress events and make the byte comparison
        // meaningful.
        val bytes = Random.nextBytes(300_000)
        val source = File(context.cacheDir, "clip.bin").apply { writeBytes(bytes) }
        // Transfers are paused before the sends, so the queued file must wait.
        sender.manager.setTransfersPaused(true)
        // A cancelled pick hands on an empty list: nothing is reported for it.
        sender.manager.sendFiles(peer, emptyList())
        sender.manager.sendFiles(peer, listOf(Uri.fromFile(source)))
        // After 600 ms the receiver has no transfer event, which shows the pause holds.
        // parseTransferEvent returns null for ordinary statuses.
        Thread.sleep(600)
        assertTrue(receiver.statuses.none { parseTransferEvent(it) != null })
        sender.manager.setTransfersPaused(false)

        val progress = mutableListOf<Int>()
        // Records the progress of every transfer event until one reaches 100, then parses that
        // final event again to read its fields.
        val last = parseTransferEvent(receiver.nextStatus { event -> parseTransferEvent(event)?.also { progress += it.progress }?.progress == 100 })!!
        assertEquals(listOf("receive", "clip.bin", "300000"), listOf(last.direction, last.name, last.sizeBytes.toString()))
        // Progress never goes backwards.
        assertEquals(progress.sorted(), progress)
        // The bytes read back from the event's URI match the source file exactly.
        assertArrayEquals(bytes, context.contentResolver.openInputStream(Uri.parse(last.uri))!!.use { it.readBytes() })
        // The received file is inserted into MediaStore under Download/Zero Cast.
        val stored = shadowOf(context.contentResolver).insertStatements.single { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "clip.bin" }
        assertEquals("Download/Zero Cast", stored.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // After one "Files sent" status, 300 ms pass with no second one, so the empty send
        // reported nothing.
        sender.nextStatus { it == "Files sent to Phone rx." }
        Thread.sleep(300)
        assertTrue(sender.statuses.none { it.startsWith("Files sent") })

        sender.manager.disconnectPeer(peer)
        // The sender's disconnect reaches the receiver's closed callback with the sender's id, and
        // the receiver drops the peer.
        assertEquals("tx", receiver.closed.poll(5, TimeUnit.SECONDS)!!.id)
        assertTrue(receiver.manager.pairedPeers.isEmpty())
    }

    @Test
    fun qrPayloadJoinsItsNetworkThenPairsOrPairsAtOnceWithoutOne() {
        val receiver = Phone("rx")
        val joiner = Phone("tx")
        receiver.manager.radarCreateMode = true
        val token = FileShareManager.RADAR_TOKEN
        // A payload with network fields returns null, because pairing waits for the network to
        // come up.
        assertNull(joiner.manager.connectPairingPayload("ZERO_SHARE_WIFI_QR_V1|DIRECT-QR-1|secret12|127.0.0.1|${receiver.port}|$token|rx|Phone rx|2.4 GHz|2"))
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The join registered exactly one DirectWifiNetworkCallback; firing onAvailable simulates
        // the network appearing and lets pairing go ahead.
        val callback = shadowOf(connectivity).networkCallbacks.filterIsInstance<DirectWifiNetworkCallback>().single()
        callback.onAvailable(ShadowNetwork.newInstance(7))
        assertEquals("rx", joiner.paired.poll(10, TimeUnit.SECONDS)!!.id)
        assertEquals("Connected with Phone rx using direct Wi-Fi.", joiner.nextStatus { it.startsWith("Connected") })
        // A lost network releases its request and the process binding; the pair stays.
        callback.onLost(ShadowNetwork.newInstance(7))
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
        assertEquals(setOf("rx"), joiner.manager.pairedPeers.keys)

        val other = Phone("rx2")
        other.manager.radarCreateMode = true
        // With empty network fields, the payload pairs at once and returns the peer.
        val atOnce = joiner.manager.connectPairingPayload("ZERO_SHARE_WIFI_QR_V1|||127.0.0.1|${other.port}|$token|rx2|Phone rx2||2")
        assertEquals("rx2", atOnce!!.id)
        assertEquals("rx2", joiner.paired.poll(10, TimeUnit.SECONDS)!!.id)
        // A string that is not a sharing QR code gives null.
        assertNull(joiner.manager.connectPairingPayload("https://example.com"))
    }

    @Test
    fun failedGroupCreationReportsItsStatus() {
        val phone = Phone("solo")
        val p2p = shadowOf(context.getSystemService(WifiP2pManager::class.java))
        // The next WifiP2pManager action fails as unsupported, and startRadarCreate reports that
        // through its status.
        p2p.setNextActionFailure(WifiP2pManager.P2P_UNSUPPORTED)
        phone.manager.startRadarCreate()
        assertEquals("Local P2P group could not start: Wi-Fi Direct is not supported.", phone.nextStatus { it.startsWith("Local P2P group could not") })

        val qr = LinkedBlockingQueue<Result<String>>()
        p2p.setNextActionFailure(WifiP2pManager.BUSY)
        // preparePairingPayload reports a Result. Running the main looper delivers the BUSY
        // failure, whose message is checked.
        phone.manager.preparePairingPayload(false, qr::put)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "Wi-Fi Direct is busy. Close other hotspot or sharing sessions and try again.",
            qr.poll(5, TimeUnit.SECONDS)!!.exceptionOrNull()!!.message,
        )
    }
}
