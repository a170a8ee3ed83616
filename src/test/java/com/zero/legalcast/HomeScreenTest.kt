/*
 * Compose UI tests that launch MainActivity against a fresh RegistryStub for each test. Each test
 * first seeds stub rows (app_status, devices) or the zero_cast_usage preferences, then waits for
 * the expected text. After each test the stub is stopped and ZeroAppStatus is reset, so status
 * from one test does not carry into the next.
 */
package com.zero.legalcast

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.signaling.CastRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.registry.RegistryStub
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var stub: RegistryStub
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStub() {
        stub = RegistryStub().start()
    }

    @After
    fun stopStub() {
        stub.stop()
        // ZeroAppStatus is a shared object that outlives the activity, so it is reset explicitly.
        ZeroAppStatus.update(true, "")
    }

    /**
     * Every app_status row written here uses id 1.
     */
    private fun status(row: JSONObject) = stub.put("app_status", row.put("id", "1"))

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Clicks the last node with the tab's text, because the same text can appear more than once.
     * If no node matches, index -1 fails.
     */
    private fun openTab(tab: String) = compose.onAllNodesWithText(tab).fetchSemanticsNodes().size.let {
        compose.onAllNodesWithText(tab)[it - 1].performClick()
    }

    @Test
    fun homeShowsThePublishedUidAndCopiesIt() {
        launch()
        // The device row is read only after the online text appears.
        compose.waitForText("is online.", substring = true)
        // single() fails unless exactly one device row exists.
        val uid = stub.rows("devices").single().getString("uid")
        compose.onNodeWithText(uid).assertExists()
        compose.onNodeWithText("Copy").performClick()
        compose.waitForText("UID copied.")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(uid, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun discoverySearchShowsTheFoundDeviceOrSaysNoneWasFound() {
        stub.put("devices", JSONObject().put("device_id", "den-id").put("uid", "ZERO-DEN").put("name", "Den Tablet"))
        launch()
        openTab("Discovery")
        // The lower-case input must still find the upper-case UID ZERO-DEN.
        compose.onNodeWithText("Remote UID").performTextInput("zero-den")
        compose.onNodeWithText("Search UID").performClick()
        compose.waitForText("Den Tablet")
        // Appending "x" makes the UID zero-denx, which matches nothing.
        compose.onNodeWithText("Remote UID").performTextInput("x")
        compose.onNodeWithText("Search UID").performClick()
        openTab("Home")
        compose.waitForText("No remote device found for this UID.")
    }

    @Test
    fun disabledServiceShowsThePausedBannerAndItsMessageInBothStatusLines() {
        status(JSONObject().put("enabled", false).put("message", "Down for maintenance"))
        launch()
        compose.waitForText("SERVICE PAUSED")
        // Expects exactly three nodes with the message, up to 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Down for maintenance").fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun forcedUpdateDialogCannotBeDismissed() {
        status(JSONObject().put("update_required", true).put("minimum_version_code", 99).put("popup_message", "Update now"))
        launch()
        compose.waitForText("Update required")
        compose.onNodeWithText("Download update").assertExists()
        // Presses back on the latest dialog. The forced-update dialog must survive it.
        compose.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        compose.onNodeWithText("Update required").assertExists()
    }

    @Test
    fun serverPopupShowsOncePerVersion() {
        status(JSONObject().put("popup_enabled", true).put("popup_title", "News").put("popup_message", "Version two").put("popup_version", 2))
        launch()
        compose.waitForText("Version two")
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Version two").fetchSemanticsNodes().isEmpty() }
        // Publishing refreshes the app status: the same version stays hidden, a newer one shows.
        compose.onNodeWithText("Publish My UID").performClick()
        // Nothing can be awaited when the popup is meant to stay hidden, so a fixed pause lets the
        // refresh finish first.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Version two").fetchSemanticsNodes().isEmpty())
        status(JSONObject().put("popup_enabled", true).put("popup_message", "Version three").put("popup_version", 3))
        compose.onNodeWithText("Publish My UID").performClick()
        compose.waitForText("Version three")
    }

    @Test
    fun limitResetPopupShowsOnceAtLaunchAfterTheWindowRanOut() {
        // A one-minute daily limit with the reset popup at version 1.
        status(JSONObject().put("daily_limit_minutes", 1).put("limit_reset_popup_enabled", true).put("limit_reset_popup_message", "Free time renewed").put("limit_reset_popup_version", 1))
        context.getSharedPreferences("zero_cast_usage", Context.MODE_PRIVATE).edit()
            .putLong("window_start", System.currentTimeMillis() - 25 * 3_600_000L).putLong("used_ms", 60_000L).commit()
        launch()
        compose.waitForText("Free time renewed")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Publish My UID").performClick()
        // A fixed pause, as above, before checking that the popup stays hidden.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Free time renewed").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun profileSignInOpensTheStubsSignInPage() {
        launch()
        openTab("Profile")
        compose.onNodeWithText("Sign in with Google").performClick()
        val page = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // The sign-in page must point at the stub's local address and the Google provider.
        assertTrue(page.dataString!!.startsWith("http://127.0.0.1:54321/auth/v1/authorize?provider=google"))
    }

    @Test
    fun localCastWithoutPremiumAndNoFreeTimeLeftShowsTheQuotaText() {
        status(JSONObject().put("daily_limit_minutes", 1))
        context.getSharedPreferences("zero_cast_usage", Context.MODE_PRIVATE).edit()
            .putLong("window_start", System.currentTimeMillis()).putLong("used_ms", 120_000L).commit()
        launch()
        compose.waitForText("Free casting time used up", substring = true)
        // A pipe-separated announcement carrying the name Lab Phone, sent over UDP to the
        // discovery port on loopback.
        val announcement = "ZERO_CAST_V1|lab-id|Lab Phone|45656".toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(announcement, announcement.size, InetAddress.getLoopbackAddress(), CastRuntime.DISCOVERY_PORT)) }
        openTab("Discovery")
        compose.waitForText("Lab Phone")
        // Connecting without premium and with no free time left must show the quota text.
        compose.onNodeWithText("Connect").performClick()
        openTab("Home")
        // The status line joins the free-time line in showing the quota text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Free casting time used up", substring = true).fetchSemanticsNodes().size == 2 }
    }
}
