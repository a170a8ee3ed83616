/*
 * Helpers for the Robolectric UI tests: waiting on Compose text, approving the capture
 * confirmation, and signing in against RegistryStub with premium. signInWithPremium reads an
 * access token from the stub's authorize redirect and stores it. It then grants premium, refreshes
 * the subscription and polls, because the refresh finishes on a background thread.
 */
package com.zero.legalcast

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.subscription.SubscriptionManager
import org.robolectric.Shadows.shadowOf
import stubs.registry.RegistryStub
import java.net.HttpURLConnection
import java.net.URL

/** Waits until a node shows the text (or, with substring, contains it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Android's screen-capture confirmation, opened by the consent screen, answers yes. */
fun ActivityScenario<CastRequestActivity>.confirmCapture() = onActivity { activity ->
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
}

/** Signs the app in through the stub's sign-in page and gives the account premium there. */
fun signInWithPremium(stub: RegistryStub, context: Context, email: String = "ada@example.com") {
    val page = URL(context.getString(R.string.registry_url) + "/auth/v1/authorize?provider=google&redirect_to=zerocast%3A%2F%2Fauth%2Fcallback&email=$email")
    val connection = page.openConnection() as HttpURLConnection
    // Redirects are not followed, so the Location header that carries the token can be read.
    connection.instanceFollowRedirects = false
    // Takes the text between "access_token=" and the next "&", or up to the end if there is no
    // "&".
    val token = connection.getHeaderField("Location").substringAfter("access_token=").substringBefore("&")
    // commit writes synchronously, so the token is stored before refresh runs.
    context.getSharedPreferences("zero_cast_session", Context.MODE_PRIVATE).edit().putString("access_token", token).commit()
    // Premium is granted before the refresh, so the subscription query finds an active row.
    stub.grantPremium(email)
    SubscriptionManager.refresh(context)
    val deadline = System.currentTimeMillis() + 5_000
    // Polls every 20 ms for up to 5 seconds.
    while (!SubscriptionManager.isPremium(context) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    // Throws IllegalStateException if premium never arrived.
    check(SubscriptionManager.isPremium(context))
}
