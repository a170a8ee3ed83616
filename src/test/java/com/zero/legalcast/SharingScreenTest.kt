/*
 * Tests the sharing screen's handling of transfer messages and scanned QR codes under Robolectric.
 * The first test passes pipe-separated transfer events and plain status messages to
 * MainActivityContentHandlers.handleTransferMessage. It then checks the history list, the status
 * text and the pairing and paused flags the handler changes. The second test launches MainActivity
 * with a RegistryStub running, passes QR strings to onShareQrScanned and waits for the texts that
 * appear in the Compose tree. Robolectric's ConnectivityManager and WifiP2pManager shadows fire
 * network callbacks and inject Wi-Fi Direct failures. Real FileShareManager instances on loopback
 * ports pair with the activity.
 */
package com.zero.legalcast

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.wifi.p2p.WifiP2pManager
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.sharing.FileShareManager
import com.zero.legalcast.sharing.RadarWifiNetworkCallback
import com.zero.legalcast.sharing.ShareRadarPeer
import com.zero.legalcast.sharing.ZeroFileShareRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.registry.RegistryStub
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SharingScreenTest {
    /**
     * createEmptyComposeRule starts no activity of its own; the second test launches MainActivity
     * with ActivityScenario, and the rule reads that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun transferEventsKeepOneRowEachNewestFirstAndEndingWordsClearPairing() {
        // The activity is only built, never created; it is used only as the first argument to the
        // handler.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val history = mutableStateListOf<TransferUiItem>()
        val status = mutableStateOf("")
        val pairing = mutableStateOf(true)
        val paused = mutableStateOf(true)
        // Every call updates the same four state holders, so each assertion sees the effect of all
        // earlier messages.
        fun handle(message: String) = MainActivityContentHandlers.handleTransferMessage(activity, history, status, pairing, paused, message)

        handle("TRANSFER|a|receive|10|100|5|image/png|file:///a.png|a.png")
        assertEquals("Receiving: a.png 10%", status.value)
        val createdAt = history.single().createdAtMillis
        // The pause ensures a fresh timestamp would differ, so the next assertion can prove the
        // first createdAtMillis was kept.
        Thread.sleep(5)
        handle("TRANSFER|a|receive|100|100|5|image/png|file:///a.png|a.png")
        // A second event with the same id "a" updates the one row in place: progress moves from 10
        // to 100 and createdAtMillis does not change.
        assertEquals(listOf(100L, createdAt), listOf(history.single().progress.toLong(), history.single().createdAtMillis))
        (1..45).forEach { handle("TRANSFER|n$it|send|1|100|5||file:///n|n$it.bin") }
        // Row "a" plus 45 new ids would make 46 rows, but only 40 remain. Older rows are dropped
        // and the newest event, "n45", sits first.
        assertEquals(40, history.size)
        assertEquals("n45", history.first().id)
        // Transfer events leave the pairing flag untouched.
        assertTrue(pairing.value)

        // "Connected with" clears pairing but leaves paused set; "Files sent to" is the message
        // that then clears paused.
        handle("Connected with Den.")
        assertFalse(pairing.value)
        assertTrue(paused.value)
        handle("Files sent to Den.")
        assertFalse(paused.value)
        pairing.value = true
        // A lost-control message replaces the status with the disconnect text and clears pairing,
        // even though it also says files were received.
        handle("Control signal lost, files received")
        assertEquals("Connection disconnected.", status.value)
        assertFalse(pairing.value)
    }

    @Test
    fun scannedAndPreparedQrResultsReachTheSharingStatus() {
        // The stub is stopped in the finally block, so it shuts down even when an assertion fails.
        val stub = RegistryStub().start()
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The Wi-Fi Direct steps below run with NEARBY_WIFI_DEVICES already granted to the
            // application.
            shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            // More than one node carries the text "Sharing", so onLast picks the last one to
            // click.
            compose.onAllNodesWithText("Sharing").onLast().performClick()
            // This payload's band field reads "5 GHz". Without premium, the join is refused, as
            // the next line expects.
            scenario.onActivity { it.onShareQrScanned("ZERO_SHARE_WIFI_QR_V1|DIRECT-QR-1|secret12|10.0.0.1|45657|t|den|Den|5 GHz|5") }
            compose.waitForText("Premium subscription is required to join 5 GHz sharing.")
            // The refused join is counted, and the count shows what premium unlocks.
            compose.waitForText("Zero Cast Premium")
            // Dismissing the premium prompt lets the following texts be found without it in the
            // way.
            compose.onNodeWithText("Not now").performClick()
            // A string not in the sharing QR format is rejected with its own status text.
            scenario.onActivity { it.onShareQrScanned("hello") }
            compose.waitForText("QR is not a Zero Cast sharing code.")

            // A join under way shows the progress dialog beside the status line; a failed one only the status.
            scenario.onActivity { it.onShareQrScanned("ZERO_SHARE_WIFI_QR_V1|DIRECT-QR-1|secret12|10.0.0.1|45657|t|den|Den|2.4 GHz|2") }
            // Exactly two nodes show the connecting text while the join runs: the progress dialog
            // and the status line.
            compose.waitUntil { compose.onAllNodesWithText("Connecting to direct Wi-Fi receiver...").fetchSemanticsNodes().size == 2 }
            // The .single() call in the next line shows that connectRadarPeer registers exactly
            // one RadarWifiNetworkCallback with ConnectivityManager.
            ZeroFileShareRuntime.connectRadarPeer(ShareRadarPeer("den", "Den", "", "Android", "DIRECT-den", "secret12"))
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            // Firing onAvailable with a shadow network simulates the Wi-Fi network coming up.
            // Pairing over it does not finish here, so the failure text follows.
            shadowOf(connectivity).networkCallbacks.filterIsInstance<RadarWifiNetworkCallback>().single().onAvailable(ShadowNetwork.newInstance(8))
            compose.waitForText("Local P2P connected, but secure pairing did not finish. Try Join again.")
            // The failed pairing gives the process its default network back.
            assertNull(connectivity.boundNetworkForProcess)
            // Only one node shows the failure, so the progress dialog has closed and only the
            // status line remains.
            assertEquals(1, compose.onAllNodesWithText("Local P2P connected", substring = true).fetchSemanticsNodes().size)

            // setNextActionFailure makes the next WifiP2pManager action fail with BUSY; the
            // Receive click triggers that action.
            shadowOf(app.getSystemService(WifiP2pManager::class.java)).setNextActionFailure(WifiP2pManager.BUSY)
            compose.onNodeWithText("Receive", substring = true).performClick()
            compose.waitForText("Wi-Fi Direct is busy. Close other hotspot or sharing sessions and try again.")

            // Of two paired phones, only the selected one leaving ends the pairing shown.
            val phones = listOf("a", "b").map { id ->
                val port = ServerSocket(0).use { it.localPort }
                // Every callback is an empty lambda; this test watches only the activity's texts,
                // not the phone's events.
                FileShareManager(app, id, "Phone $id", {}, {}, {}, {}, {}, {}, port).apply {
                    radarCreateMode = true
                    start()
                    // The network fields are empty and the address is loopback, so the activity
                    // pairs with the phone directly, with no Wi-Fi join.
                    scenario.onActivity { it.onShareQrScanned("ZERO_SHARE_WIFI_QR_V1|||127.0.0.1|$port|${FileShareManager.RADAR_TOKEN}|$id|Phone $id||2") }
                    compose.waitForText("Paired with Phone $id.")
                }
            }
            // Phone b paired last and is the one shown, so phone a dropping its peer must not show
            // the disconnect text within 2 seconds.
            phones[0].disconnectPeer(phones[0].pairedPeers.values.single())
            // The timeout exception is the expected result here.
            assertThrows(ComposeTimeoutException::class.java) { compose.waitForText("Connection disconnected.", timeoutMs = 2_000) }
            compose.waitForText("Paired with Phone b.")
            // Phone b is the one shown, so its leaving ends the pairing and shows the disconnect
            // text.
            phones[1].disconnectPeer(phones[1].pairedPeers.values.single())
            compose.waitForText("Connection disconnected.")
        } finally {
            stub.stop()
        }
    }
}
