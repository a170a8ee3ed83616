/*
 * Tests the remote-cast request flow between RemoteWebRtcRuntime, CastRuntime and
 * CastRequestActivity through rows in the RegistryStub's cast_requests table. Each test starts the
 * stub, initialises CastRuntime and calls RemoteWebRtcRuntime.startWatching. A row addressed to
 * this device then leads the runtime to start CastRequestActivity; the test takes that intent from
 * the shadow application and launches it. The status written back to the row and CastRuntime's
 * viewer status are polled. Loading the WebRTC library fails in these tests, so they assert the
 * messages that report it.
 */
package com.zero.legalcast.remotecloud

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.confirmCapture
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.waitForText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.registry.RegistryStub

@RunWith(RobolectricTestRunner::class)
class RemoteWebRtcRuntimeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var stub: RegistryStub

    @Before
    fun start() {
        stub = RegistryStub().start()
        CastRuntime.init(app)
        // Watching begins before any row is put, so each request the tests add is picked up and
        // answered with a consent prompt.
        RemoteWebRtcRuntime.startWatching(app)
    }

    @After
    fun stop() = stub.stop()

    /**
     * single throws if the id is missing from the table or appears more than once.
     */
    private fun row(id: String) = stub.rows("cast_requests").single { it.getString("id") == id }

    /** A request from Den's phone to this device, as the registry holds it. */
    private fun requestFromDen(id: String) =
        stub.put(
            "cast_requests",
            JSONObject().put("id", id).put("target_device_id", CastRuntime.localDeviceId).put("requester_id", "den-id")
                .put("requester_name", "Den Phone").put("high_quality", true).put("status", "pending"),
        )

    /**
     * Polls the activities started on the shadow application for up to 8 seconds and returns the
     * first CastRequestActivity intent.
     */
    private fun consentPrompt(): Intent {
        val deadline = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < deadline) {
            // nextStartedActivity removes each intent it returns, so other activities started
            // meanwhile are skipped and a prompt is returned only once.
            val started = shadowOf(app).nextStartedActivity
            if (started?.component?.className == CastRequestActivity::class.java.name) return started
            Thread.sleep(50)
        }
        error("no consent prompt")
    }

    /**
     * The same polling as consentPrompt, but for any condition over 10 seconds; check fails with
     * the label it is given.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun requestIsShownForConsentAndDenyReachesTheViewer() {
        requestFromDen("r1")
        val requester = Robolectric.buildActivity(Activity::class.java).create().get()
        // A viewer is started on the same runtime for r1, so the prompt's answer comes back as
        // CastRuntime's viewer status.
        RemoteWebRtcRuntime.startViewer(requester, "me", "r1")
        val prompt = consentPrompt()
        assertTrue(prompt.getBooleanExtra(CastRequestActivity.EXTRA_REMOTE, false))
        // Showing the prompt has already marked the row seen, before any answer is given.
        assertEquals("seen", row("r1").getString("status"))
        ActivityScenario.launch<CastRequestActivity>(prompt)
        compose.waitForText("Den Phone wants to view your entire screen live.")
        compose.onNodeWithText("Remote touch control is also requested.").assertExists()
        compose.onNodeWithText("Deny").performClick()
        // Deny writes "denied" to the row, and the viewer turns it into this status text.
        waitFor("the denial") { CastRuntime.viewerConnectionStatus == "The remote device denied the request." }
        assertEquals("denied", row("r1").getString("status"))
    }

    @Test
    fun readyStartsTheSharersWebRtcSideWhichReportsTheLibraryBoundary() {
        requestFromDen("r2")
        val scenario = ActivityScenario.launch<CastRequestActivity>(consentPrompt())
        compose.waitForText("Ready")
        compose.onNodeWithText("Ready").performClick()
        // Ready adds the requester to the trusted ids; the last test shows that trusted requesters
        // skip the consent text.
        assertTrue("den-id" in CastRuntime.trustedDeviceIds())
        scenario.confirmCapture()
        // The app's start also started the listener service; the capture start follows it.
        val capture = generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }
        assertEquals(QuickCastListenerService::class.java.name, capture.component!!.className)
        // The service is created and given the capture intent directly, because Robolectric does
        // not run started services by itself.
        Robolectric.buildService(QuickCastListenerService::class.java, capture).create().startCommand(0, 1)
        // The sharer marks the row failed when its WebRTC start cannot load the library.
        waitFor("the sharer's status") { row("r2").getString("status") == "failed" }
        assertEquals("Remote sharing stopped: the WebRTC library could not be loaded.", RemoteWebRtcRuntime.sharerStatus)
    }

    @Test
    fun trustedRequesterGoesStraightToTheCaptureConfirmation() {
        CastRuntime.trust("den-id", "Den Phone")
        requestFromDen("r4")
        val prompt = consentPrompt()
        assertTrue(prompt.getBooleanExtra(CastRequestActivity.EXTRA_TRUSTED, false))
        ActivityScenario.launch<CastRequestActivity>(prompt).onActivity { activity ->
            assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
            // No content view is set, so none of the consent text is shown.
            assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        }
    }

    @Test
    fun viewerReadsTheOfferWrittenToItsRequest() {
        // This row targets den-id, so this device only acts as the viewer of r3.
        stub.put("cast_requests", JSONObject().put("id", "r3").put("target_device_id", "den-id").put("status", "pending"))
        RemoteWebRtcRuntime.startViewer(Robolectric.buildActivity(Activity::class.java).create().get(), "den-id", "r3")
        // Until an offer is written to the request, the viewer waits.
        assertEquals("Waiting for the remote device to answer...", CastRuntime.viewerConnectionStatus)
        // Writing an offer SDP with status "offered" to r3 makes the viewer try to answer it,
        // which fails on the library load.
        stub.put("cast_requests", JSONObject().put("id", "r3").put("offer_sdp", "v=0\r\n").put("status", "offered"))
        waitFor("the offer") { CastRuntime.viewerConnectionStatus == "Remote casting is unavailable: the WebRTC library could not be loaded." }
    }
}
