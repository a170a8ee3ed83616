/*
 * Tests SupabaseRemoteRegistry, SupabaseAuthClient and SubscriptionManager against a RegistryStub
 * started before and stopped after each test. Registry calls are asynchronous and report through
 * success and error callbacks; the await helper turns each call into a blocking wait on a queue.
 * The tests cover publishing devices and finding them by UID, claiming a UID, trust lists, app
 * status values and storing a remote cast request. They also cover what happens while the server
 * is stopped, and a sign-in that goes through the stub's page and redirect.
 */
package com.zero.legalcast.remotecloud

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.zero.legalcast.auth.SupabaseAuthClient
import com.zero.legalcast.settings.CastQualitySettings
import com.zero.legalcast.subscription.SubscriptionManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.registry.RegistryStub
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SupabaseRemoteRegistryTest {
    private lateinit var stub: RegistryStub

    @Before
    fun startStub() {
        stub = RegistryStub().start()
    }

    @After
    fun stopStub() = stub.stop()

    /** Runs a registry call and waits for the value its callback gives. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // Only success results are ever put here; callers pass done as the error callback too, so
        // an error message arrives as a normal value.
        val results = LinkedBlockingQueue<Result<T>>()
        call { results.put(Result.success(it)) }
        // Waits up to 10 seconds. A missing callback fails with "no callback" instead of hanging
        // the test.
        return checkNotNull(results.poll(10, TimeUnit.SECONDS)) { "no callback" }.getOrThrow()
    }

    /**
     * Success and error share done, so the returned string is whichever message the registry gave.
     */
    private fun publish(deviceId: String, suffix: String, trusted: List<String> = emptyList()) =
        await<String> { done -> SupabaseRemoteRegistry.refreshPresence(deviceId, suffix, trusted, done, done) }

    @Test
    fun publishedDeviceIsFoundByItsUidButNotByItself() {
        // The suffix "DEN" is published as the UID ZERO-DEN.
        assertEquals("UID ZERO-DEN is online.", publish("den-id", "DEN"))
        // A search from another device finds den as a REMOTE CastDevice that cannot quick-cast.
        val found = await<Any?> { done -> SupabaseRemoteRegistry.searchDeviceByUid("ZERO-DEN", "me-id", "", done, done) }
        assertEquals("den-id", (found as com.zero.legalcast.discovery.CastDevice).id)
        assertEquals("REMOTE", found.platform)
        assertFalse(found.canQuickCast)
        // An unknown UID gives null instead of an error.
        assertNull(await<Any?> { done -> SupabaseRemoteRegistry.searchDeviceByUid("ZERO-NOBODY", "me-id", "", done, done) })
        // Searching with den's own id and suffix gives null, so a device never finds itself.
        assertNull(await<Any?> { done -> SupabaseRemoteRegistry.searchDeviceByUid("ZERO-DEN", "den-id", "DEN", done, done) })
        // uidForDevice returns the same UID for the same inputs.
        assertEquals(SupabaseRemoteRegistry.uidForDevice("me-id", ""), SupabaseRemoteRegistry.uidForDevice("me-id", ""))
    }

    @Test
    fun claimOfAUidHeldByAnotherDeviceIsRefused() {
        publish("den-id", "DEN")
        // The success callback adds "claimed " before the UID, so success can be told apart from
        // the refusal text.
        val refused = await<String> { done -> SupabaseRemoteRegistry.claimUid("me-id", "DEN", emptyList(), { done("claimed $it") }, done) }
        assertEquals("ZERO-DEN is already used by another device.", refused)
        val claimed = await<String> { done -> SupabaseRemoteRegistry.claimUid("me-id", "MINE", emptyList(), { done("claimed $it") }, done) }
        assertEquals("claimed ZERO-MINE", claimed)
        // A successful claim writes the new UID into me-id's row in the devices table.
        assertEquals("ZERO-MINE", stub.rows("devices").first { it.getString("device_id") == "me-id" }.getString("uid"))
    }

    @Test
    fun trustIsSeenListedAndForgotten() {
        // den's trusted list names me-id, while lab trusts nobody; trust is checked from den's
        // side.
        publish("den-id", "DEN", trusted = listOf("me-id"))
        publish("lab-id", "LAB")
        assertTrue(SupabaseRemoteRegistry.isRemoteQuickCastTrusted("me-id", "den-id", "ZERO-ME"))
        assertFalse(SupabaseRemoteRegistry.isRemoteQuickCastTrusted("me-id", "lab-id", "ZERO-ME"))
        // The error callback throws, so a registry error fails the test.
        val paired = await<List<com.zero.legalcast.discovery.CastDevice>> { done ->
            SupabaseRemoteRegistry.fetchTrustedRemoteDevices("me-id", done) { error(it) }
        }
        assertEquals(listOf("den-id"), paired.map { it.id })
        // A device listed as trusted can quick-cast, unlike the plain search result above.
        assertTrue(paired.single().canQuickCast)

        // The forget call reports through a single callback; afterwards the trust check returns
        // false.
        assertEquals("Remote device removed.", await<String> { SupabaseRemoteRegistry.forgetTrustedRemoteDevice("me-id", "den-id", it) })
        assertFalse(SupabaseRemoteRegistry.isRemoteQuickCastTrusted("me-id", "den-id", "ZERO-ME"))
    }

    @Test
    fun appStatusValuesAreDelivered() {
        // The row sets no reset hours, so the assertion below shows the default value.
        stub.put(
            "app_status",
            JSONObject().put("id", "1").put("enabled", false).put("message", "Maintenance").put("popup_version", 3)
                .put("minimum_version_code", 9).put("update_required", true).put("daily_limit_minutes", 45),
        )
        val status = await<List<Any>> { done ->
            SupabaseRemoteRegistry.refreshAppAvailability { enabled, message, _, _, _, popupVersion, updateRequired, minimum, _, config ->
                done(listOf(enabled, message, popupVersion, updateRequired, minimum, config.dailyLimitMinutes, config.dailyLimitResetHours))
            }
        }
        // dailyLimitResetHours comes back as 24 because the row does not set it.
        assertEquals(listOf(false, "Maintenance", 3, true, 9, 45, 24), status)
    }

    @Test
    fun remoteRequestIsStoredAndAnsweredWithItsId() {
        val quality = CastQualitySettings(1080, 60, adaptiveQuality = true, lowLatency = false, networkPriority = true)
        // The returned requestId is the id of the row the registry stored.
        val result = await<RemoteRequestSendResult> { SupabaseRemoteRegistry.sendRemoteCastRequest("den-id", "10.0.0.5", "me-id", "ZERO-ME", "Pixel", true, quality, it) }
        val stored = stub.rows("cast_requests").single()
        assertEquals(stored.getString("id"), result.requestId)
        assertEquals("den-id", stored.getString("target_device_id"))
        assertEquals(1080, stored.getInt("resolution_height"))
        assertEquals("pending", stored.getString("status"))
    }

    @Test
    fun serverDownReachesTheErrorCallback() {
        // With the server stopped, every call below fails.
        stub.stop()
        assertTrue(publish("me-id", "").startsWith("Could not publish UID: "))
        val failed = await<RemoteRequestSendResult> {
            SupabaseRemoteRegistry.sendRemoteCastRequest("den-id", "", "me-id", "ZERO-ME", "Pixel", false, CastQualitySettings(720, 30, false, false, false), it)
        }
        assertTrue(failed.message.startsWith("Could not send the remote request: "))
        // A failed send gives an empty requestId and a message with a fixed prefix.
        assertEquals("", failed.requestId)
        // The trust check returns false when the server cannot be reached.
        assertFalse(SupabaseRemoteRegistry.isRemoteQuickCastTrusted("me-id", "den-id", ""))
    }

    @Test
    fun signInCallbackKeepsTheSessionAndPremiumNeedsTheStubsGrant() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        SubscriptionManager.refresh(activity)
        assertFalse(SubscriptionManager.isPremium(activity))

        SupabaseAuthClient.startGoogleSignIn(activity)
        // startGoogleSignIn opens an activity whose data is the sign-in page URL; the test then
        // acts as the browser.
        val page = checkNotNull(shadowOf(activity).nextStartedActivity.data).toString()
        // The browser's part: the page's form sends the email, and the server redirects to the app.
        val connection = URL("$page&email=ada%40example.com").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val callback = Uri.parse(connection.getHeaderField("Location"))
        val messages = LinkedBlockingQueue<String>()
        // An unrelated URI is ignored and adds no message; the final isEmpty check confirms this.
        SupabaseAuthClient.handleOAuthCallback(activity, Uri.parse("https://example.com/other"), messages::put)
        SupabaseAuthClient.handleOAuthCallback(activity, callback, messages::put)
        // The sign-in message is delivered on the main looper, so pollOnMainLooper runs that
        // looper while it waits.
        assertEquals("Signed in as ada@example.com.", pollOnMainLooper(messages))

        SubscriptionManager.refresh(activity)
        // The pause gives the refresh time to finish, so the false result is real and not just
        // still pending.
        Thread.sleep(500)
        assertFalse(SubscriptionManager.isPremium(activity))
        // Once the signed-in email is granted premium, a new refresh picks up the grant within the
        // next 5 seconds.
        stub.grantPremium("ada@example.com")
        SubscriptionManager.refresh(activity)
        val deadline = System.currentTimeMillis() + 5_000
        while (!SubscriptionManager.isPremium(activity) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(SubscriptionManager.isPremium(activity))
        // The sign-in message was already taken, so an empty queue means no other message was
        // sent.
        assertTrue(messages.isEmpty())
    }

    /**
     * Runs the main looper between checks, because the OAuth handler posts its message there;
     * returns null after 10 seconds.
     */
    private fun pollOnMainLooper(messages: LinkedBlockingQueue<String>): String? {
        val deadline = System.currentTimeMillis() + 10_000
        while (messages.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return messages.poll()
    }
}
