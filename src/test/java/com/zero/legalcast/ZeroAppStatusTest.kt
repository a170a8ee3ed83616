/*
 * Checks that ZeroAppStatus.update keeps numeric server values within bounds and falls back when
 * texts are blank. ZeroAppStatus is a singleton whose values persist across tests in one process.
 * The After hook therefore calls update(true, "") so one test's values don't reach the next.
 */
package com.zero.legalcast

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZeroAppStatusTest {
    @After
    fun reset() = ZeroAppStatus.update(true, "")

    @Test
    fun updateClampsServerValuesIntoSupportedRanges() {
        ZeroAppStatus.update(
            enabled = true,
            message = "ok",
            defaultResolutionHeight = 480,
            defaultFramesPerSecond = 240,
            sessionLimitMinutes = -5,
            dailyLimitMinutes = -1,
            dailyLimitResetHours = 0,
            limitResetPopupVersion = -3,
        )
        // 480 is raised to 720 and 240 is capped at 90. Negative limits become 0 and zero reset
        // hours become 1.
        assertEquals(720, ZeroAppStatus.defaultResolutionHeight)
        assertEquals(90, ZeroAppStatus.defaultFramesPerSecond)
        assertEquals(0, ZeroAppStatus.sessionLimitMinutes)
        assertEquals(0, ZeroAppStatus.dailyLimitMinutes)
        assertEquals(1, ZeroAppStatus.dailyLimitResetHours)
        assertEquals(0, ZeroAppStatus.limitResetPopupVersion)
    }

    @Test
    fun blankTextsFallBackByTheEnabledFlag() {
        // Whitespace-only texts count as blank, the same as empty ones.
        ZeroAppStatus.update(enabled = false, message = " ", popupTitle = "", popupMessage = "", limitResetPopupTitle = " ")
        assertEquals("Zero is temporarily unavailable.", ZeroAppStatus.message)
        assertEquals("Zero", ZeroAppStatus.popupTitle)
        // Unlike the titles, a blank popup message stays empty instead of falling back.
        assertEquals("", ZeroAppStatus.popupMessage)
        assertEquals("Zero", ZeroAppStatus.limitResetPopupTitle)

        // The fallback message depends on the enabled flag: enabled gives the available text.
        ZeroAppStatus.update(enabled = true, message = "")
        assertEquals("Zero is available.", ZeroAppStatus.message)
    }
}
