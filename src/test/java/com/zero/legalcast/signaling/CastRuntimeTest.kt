/*
 * Exercises CastRuntime end to end under Robolectric over real loopback sockets, with the test
 * playing the other phone through Peer. The test either connects to the runtime's listener as a
 * viewer asking to watch, or accepts the runtime's outgoing request on its own ServerSocket as the
 * sharer. Both directions use tagged records: a 'J' byte before a JSON control message, or an 'F'
 * byte before a JPEG frame. Activities the runtime starts are recorded by Robolectric rather than
 * run, so nextStarted picks them off the shadow application's queue and the test launches them
 * with ActivityScenario. Each test starts with init then startListener, and ends by stopping any
 * sharing still active.
 */
package com.zero.legalcast.signaling

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.confirmCapture
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.settings.RemoteControlService
import com.zero.legalcast.signInWithPremium
import com.zero.legalcast.viewer.CastViewerActivity
import com.zero.legalcast.waitForText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.registry.RegistryStub
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CastRuntimeTest {
    /**
     * An empty rule launches nothing itself; the ActivityScenario launches below supply the
     * Compose content that waitUntil and the node finders search.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        CastRuntime.init(app)
        // The listener has to be bound before request() opens a Socket to LISTENER_PORT, or that
        // constructor fails with a refused connection.
        CastRuntime.startListener()
    }

    /**
     * Runs after every test, failed or not, so a session a test leaves sharing does not carry into
     * the next one.
     */
    @After
    fun stopSharing() = CastRuntime.stopActiveScreenSharing(Activity())

    /** The other phone's end of a cast connection, speaking the app's protocol. */
    private class Peer(val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream())
        private val output = DataOutputStream(socket.getOutputStream())

        init {
            // With this read timeout a blocked readByte throws SocketTimeoutException after 5 s,
            // which receive turns into null.
            socket.soTimeout = 5_000
        }

        // writeUTF adds a two-byte length before modified UTF-8, so a JSON text over 65535 encoded
        // bytes throws UTFDataFormatException.
        fun send(json: JSONObject) = output.run { writeByte('J'.code); writeUTF(json.toString()); flush() }

        fun sendFrame(bitmap: Bitmap) {
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            // Frame record: the 'F' tag, an 8-byte send time, a 4-byte length, then exactly that
            // many JPEG bytes.
            output.run { writeByte('F'.code); writeLong(System.currentTimeMillis()); writeInt(jpeg.size); write(jpeg); flush() }
        }

        /** The next control message, or null when none comes in time. */
        fun receive(): JSONObject? =
            try {
                // Only control messages are expected on this side; a frame tag here throws
                // IllegalStateException.
                check(input.readByte().toInt().toChar() == 'J')
                JSONObject(input.readUTF())
            } catch (timeout: SocketTimeoutException) {
                // Returning null ends the generateSequence loops in the tests, so a silent peer
                // makes first() throw NoSuchElementException instead of hanging.
                null
            }
    }

    private fun request(name: String, id: String, remoteControl: Boolean = true): Peer =
        Peer(Socket("127.0.0.1", CastRuntime.LISTENER_PORT)).apply {
            // remoteControl defaults to true, which is why the consent prompt also shows the
            // remote touch line.
            send(JSONObject().put("type", "request").put("id", id).put("name", name).put("remoteControl", remoteControl))
        }

    /** The next activity the app starts of that class (Android's own screens in between are passed over). */
    private fun nextStarted(activity: Class<*>): Intent {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            // Each call pops one recorded intent, so starts of other classes are discarded. The 20
            // ms sleep happens only when the queue is empty, giving the runtime's threads time to
            // start the activity.
            val started = shadowOf(app).nextStartedActivity
            if (started?.component?.className == activity.name) return started
            if (started == null) Thread.sleep(20)
        }
        // Reached only after 5 s without a match; error throws IllegalStateException naming the
        // class.
        error("no ${activity.simpleName} started")
    }

    @Test
    fun announcedDeviceIsFoundThenLostAfterSilence() {
        val found = LinkedBlockingQueue<CastDevice>()
        val lost = LinkedBlockingQueue<String>()
        CastRuntime.startDiscovery(found::put, lost::put)
        val announcement = "ZERO_CAST_V1|den-id|Den Tablet|45700".toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(announcement, announcement.size, InetAddress.getLoopbackAddress(), CastRuntime.DISCOVERY_PORT)) }
        // first() skips devices with other ids that announce themselves on the same port. A 5 s
        // poll that times out gives null, which ends the sequence and fails the test.
        val device = generateSequence { found.poll(5, TimeUnit.SECONDS) }.first { it.id == "den-id" }
        assertEquals(listOf("Den Tablet", "127.0.0.1", "45700"), listOf(device.name, device.address, device.port.toString()))
        // No second announcement is sent, so the device must be reported lost within the 12 s
        // poll.
        assertEquals("den-id", generateSequence { lost.poll(12, TimeUnit.SECONDS) }.first { it == "den-id" })
    }

    @Test
    fun acceptedRequestOpensTheViewerWithTheSharersFrameAndDeniedOneSaysSo() {
        ServerSocket().use { server ->
            server.bind(InetSocketAddress("127.0.0.1", 0))
            val sharer = CastDevice("lab-id", "Lab Phone", "127.0.0.1", "Android", port = server.localPort)
            val statuses = LinkedBlockingQueue<String>()
            CastRuntime.requestCast(sharer, false, statuses::put)
            val first = Peer(server.accept())
            assertEquals("request", first.receive()!!.getString("type"))
            first.send(JSONObject().put("type", "denied"))
            // Statuses queue in order: the waiting message comes before the denial that the peer
            // sent just above.
            assertEquals("Request sent to Lab Phone. Waiting for an answer...", statuses.poll(5, TimeUnit.SECONDS))
            assertEquals("Lab Phone denied the request.", statuses.poll(5, TimeUnit.SECONDS))

            CastRuntime.requestCast(sharer, false, statuses::put)
            val second = Peer(server.accept())
            second.receive()
            second.send(JSONObject().put("type", "accepted"))
            val viewer = ActivityScenario.launch<CastViewerActivity>(nextStarted(CastViewerActivity::class.java))
            compose.waitForText("Connected to Lab Phone. Waiting for the first frame...")
            second.sendFrame(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888))
            compose.waitUntil(5_000) { CastRuntime.latestViewerFrame != null }
            compose.onNodeWithContentDescription("Live cast screen").assertExists()
            // 80 is the height of the 40×80 bitmap, so the frame was decoded and measured, not
            // just received.
            assertEquals(80, CastRuntime.liveMetrics.height)

            // The viewer ending ends the session: the sharer is told to close.
            viewer.close()
            // The viewer may send quality messages before closing, so those are passed over and
            // the first other message must be close.
            assertEquals("close", generateSequence { second.receive() }.first { it.getString("type") != "quality" }.getString("type"))
            compose.waitUntil(5_000) { CastRuntime.latestViewerFrame == null }
        }
    }

    @Test
    fun consentPromptAnswersTheAskerAndReadyTrustsIt() {
        val denied = request("Den Tablet", "den-id")
        val prompt = ActivityScenario.launch<CastRequestActivity>(nextStarted(CastRequestActivity::class.java))
        compose.waitForText("Den Tablet wants to view your entire screen live.")
        compose.onNodeWithText("Remote touch control is also requested.").assertExists()
        compose.onNodeWithText("Deny").performClick()
        assertEquals("denied", denied.receive()!!.getString("type"))
        prompt.close()
        // A denial leaves the device untrusted, so the second request below still gets the prompt.
        assertFalse("den-id" in CastRuntime.trustedDeviceIds())

        val allowed = request("Den Tablet", "den-id")
        val scenario = ActivityScenario.launch<CastRequestActivity>(nextStarted(CastRequestActivity::class.java))
        compose.waitForText("Ready")
        compose.onNodeWithText("Ready").performClick()
        // Trust is recorded at the Ready click, before the capture confirmation.
        assertTrue("den-id" in CastRuntime.trustedDeviceIds())
        scenario.confirmCapture()
        assertEquals("accepted", allowed.receive()!!.getString("type"))
        scenario.close()
        assertTrue(CastRuntime.screenSharingActive)
        CastRuntime.stopActiveScreenSharing(Activity())
        // Stopping on the sharer's side tells the viewer to close over the same socket.
        assertEquals("close", allowed.receive()!!.getString("type"))
        assertFalse(CastRuntime.screenSharingActive)

        // Trusted now: no prompt, straight to the capture confirmation.
        request("Den Tablet", "den-id")
        val trusted = nextStarted(CastRequestActivity::class.java)
        // A trusted start goes straight to a startActivityForResult for capture and shows no
        // content of its own, hence zero children.
        assertTrue(trusted.getBooleanExtra(CastRequestActivity.EXTRA_TRUSTED, false))
        ActivityScenario.launch<CastRequestActivity>(trusted).onActivity { activity ->
            assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
            assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        }

        CastRuntime.forgetTrustedDevice("den-id")
        assertFalse("den-id" in CastRuntime.trustedDeviceIds())
    }

    @Test
    fun sharerPerformsTapsOnlyWhenTheAcceptedRequestAskedForRemoteControl() {
        // Remote control is turned on here, so the only variable in the loop is what each request
        // asked for.
        CastPreferences(app).remoteControlEnabled = true
        val service = Robolectric.buildService(RemoteControlService::class.java).create().get()
        // Reflection with isAccessible lets the test call onServiceConnected even though it is not
        // public.
        RemoteControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Gestures add up across both passes. The false pass must leave 0, and the true pass
        // reaches 1 only through its own tap.
        listOf(false, true).forEach { asked ->
            // Trusted, so the request goes straight to the capture confirmation.
            CastRuntime.trust("tap-$asked", "Tap Phone")
            val viewer = request("Tap Phone", "tap-$asked", remoteControl = asked)
            ActivityScenario.launch<CastRequestActivity>(nextStarted(CastRequestActivity::class.java)).confirmCapture()
            assertEquals("accepted", viewer.receive()!!.getString("type"))
            // x and y are fractions of the screen, so 0.5, 0.5 is its centre.
            viewer.send(JSONObject().put("type", "tap").put("x", 0.5).put("y", 0.5))
            viewer.send(JSONObject().put("type", "close"))
            compose.waitUntil(5_000) { !CastRuntime.screenSharingActive }
            assertEquals(if (asked) 1 else 0, shadowOf(service).gesturesDispatched.size)
        }
    }

    @Test
    fun tapsReachTheSharerOnlyWhileRemoteControlIsAllowed() {
        // This listens on port 54321 by default; stopping it in finally frees the port even when
        // an assertion fails.
        val stub = RegistryStub().start()
        try {
            ServerSocket().use { server ->
                server.bind(InetSocketAddress("127.0.0.1", 0))
                // true asks for remote control, and the empty lambda drops the status messages.
                CastRuntime.requestCast(CastDevice("lab-id", "Lab Phone", "127.0.0.1", "Android", port = server.localPort), true) {}
                val sharer = Peer(server.accept())
                sharer.receive()
                sharer.send(JSONObject().put("type", "accepted"))
                ActivityScenario.launch<CastViewerActivity>(nextStarted(CastViewerActivity::class.java))
                sharer.sendFrame(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
                compose.waitUntil(5_000) { CastRuntime.latestViewerFrame != null }
                compose.onNodeWithContentDescription("Live cast screen").performClick()
                // Without premium only quality settings come; no tap.
                generateSequence { sharer.receive() }.take(3).forEach { assertEquals("quality", it.getString("type")) }

                signInWithPremium(stub, app)
                // The viewer reads the premium state once a second.
                compose.mainClock.advanceTimeBy(1_100)
                compose.onNodeWithContentDescription("Live cast screen").performClick()
                val tap = generateSequence { sharer.receive() }.first { it.getString("type") != "quality" }
                assertEquals("tap", tap.getString("type"))
                // The click lands at the centre of the cast view, so x is expected near 0.5,
                // within 0.05.
                assertEquals(0.5, tap.getDouble("x"), 0.05)
            }
        } finally {
            stub.stop()
        }
    }
}
