/*
 * Tests SettingsActivity's Compose UI and reads the saved values back through CastPreferences. The
 * RegistryStub starts when the test instance is built, before the compose rule launches the
 * activity, and stops after each test. One test checks that premium-only choices made without
 * premium store the free value and show PREMIUM_REQUIRED, while plain switches store what was
 * chosen. The other saves a UID suffix through the registry.
 */
package com.zero.legalcast.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zero.legalcast.waitForText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.registry.RegistryStub

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A property initialiser runs when the test instance is built, so the stub is already running
     * when the rule launches the activity.
     */
    private val stub = RegistryStub().start()

    @get:Rule val compose = createAndroidComposeRule<SettingsActivity>()

    @After
    fun stopStub() = stub.stop()

    /**
     * A getter that builds a new CastPreferences on each read, so every assertion sees the latest
     * saved value.
     */
    private val preferences get() = CastPreferences(compose.activity)

    @Test
    fun withoutPremiumLockedQualityStoresTheFreeValueAndSwitchesStoreTheirs() {
        compose.onNodeWithText("Frame rate").performClick()
        compose.onNodeWithText("60 FPS (Premium)").performClick()
        // Choosing 60 FPS without premium stores the free value, 30.
        assertEquals(30, preferences.framesPerSecond)
        compose.onNodeWithText(PREMIUM_REQUIRED).assertExists()
        compose.onNodeWithText("Resolution").performClick()
        compose.onNodeWithText("1080p (Premium)").performClick()
        assertEquals(720, preferences.resolutionHeight)

        compose.onNodeWithText("Allow remote control").performClick()
        // Switches that need no premium store the value chosen.
        assertTrue(preferences.remoteControlEnabled)
    }

    @Test
    fun saveRemoteUidClaimsThroughTheRegistry() {
        // ZERO-DEN already belongs to den-id, so claiming the suffix "den" is refused.
        stub.put("devices", JSONObject().put("device_id", "den-id").put("uid", "ZERO-DEN"))
        compose.onNodeWithText("UID suffix").performTextInput("den")
        compose.onNodeWithText("Save Remote UID").performClick()
        compose.waitForText("ZERO-DEN is already used by another device.")
        // A refused claim saves nothing.
        assertEquals("", preferences.remoteUidSuffix)

        // The new text is added after "den", giving "den-room", which is saved in upper case as
        // DEN-ROOM.
        compose.onNodeWithText("UID suffix").performTextInput("-room")
        compose.onNodeWithText("Save Remote UID").performClick()
        compose.waitForText("ZERO-DEN-ROOM saved.")
        assertEquals("DEN-ROOM", preferences.remoteUidSuffix)
    }
}
