package com.zero.legalcast

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.zero.legalcast.subscription.SubscriptionManager
import stubs.registry.RegistryStub
import java.net.HttpURLConnection
import java.net.URL

/** Waits until a node shows the text (or, with substring, contains it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs the app in through the stub's sign-in page and gives the account premium there. */
fun signInWithPremium(stub: RegistryStub, context: Context, email: String = "ada@example.com") {
    val page = URL(context.getString(R.string.registry_url) + "/auth/v1/authorize?provider=google&redirect_to=zerocast%3A%2F%2Fauth%2Fcallback&email=$email")
    val connection = page.openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    val token = connection.getHeaderField("Location").substringAfter("access_token=").substringBefore("&")
    context.getSharedPreferences("zero_cast_session", Context.MODE_PRIVATE).edit().putString("access_token", token).commit()
    stub.grantPremium(email)
    SubscriptionManager.refresh(context)
    val deadline = System.currentTimeMillis() + 5_000
    while (!SubscriptionManager.isPremium(context) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    check(SubscriptionManager.isPremium(context))
}
