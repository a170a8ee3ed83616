/*
 * Checks FreeCastingQuota against limits set through ZeroAppStatus and usage stored in
 * CastUsageLimits' preferences. consumeSessionUsage takes the current time and the previous tick's
 * time, charges the gap and returns the milliseconds the session has left. refresh returns what is
 * left of the daily limit, and statusText formats that amount. After each test, ZeroAppStatus is
 * reset so the limits don't leak.
 */
package com.zero.legalcast.limits

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.ZeroAppStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FreeCastingQuotaTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset() = ZeroAppStatus.update(true, "")

    @Test
    fun chargedTimeLowersWhatIsLeftAndTheSessionLimitEndsFirst() {
        ZeroAppStatus.update(true, "", dailyLimitMinutes = 10, sessionLimitMinutes = 1)
        // 10 minutes with nothing used yet gives 600,000 ms.
        assertEquals(600_000L, FreeCastingQuota.refresh(context))
        val start = System.currentTimeMillis()
        // A tick 30 seconds after start charges 30 seconds and leaves 30,000 ms of the 60,000 ms
        // session limit.
        assertEquals(30_000L, FreeCastingQuota.consumeSessionUsage(context, start + 30_000, start))
        // The next tick starts where the last one ended and charges 30 seconds more, using up the
        // 1-minute session.
        assertEquals(0L, FreeCastingQuota.consumeSessionUsage(context, start + 60_000, start + 30_000))
        // The daily limit has 600,000 − 60,000 = 540,000 ms left, shown as 9 minutes.
        assertEquals(540_000L, FreeCastingQuota.refresh(context))
        assertEquals("Free casting: 9 min left", FreeCastingQuota.statusText(context))
        // A tick that does not follow the last one starts a new session.
        assertEquals(50_000L, FreeCastingQuota.consumeSessionUsage(context, start + 80_000, start + 70_000))
    }

    @Test
    fun anExpiredWindowResetsTheUsageAndSaysSo() {
        ZeroAppStatus.update(true, "", dailyLimitMinutes = 1)
        // The window began 25 hours ago, past the 24-hour reset. commit writes synchronously, so
        // the next refresh reads these values.
        CastUsageLimits.store(context).edit()
            .putLong("window_start", System.currentTimeMillis() - 25 * 3_600_000L).putLong("used_ms", 60_000L).commit()
        // The status loop's refresh renews the window; the app status check still hears of it, once.
        assertEquals(60_000L, FreeCastingQuota.refresh(context))
        // ensureWindow reports the renewal made by refresh as true once; the second call finds the
        // window current and returns false.
        assertTrue(CastUsageLimits.ensureWindow(context, 24))
        assertFalse(CastUsageLimits.ensureWindow(context, 24))
        // 100,000 ms charged against the 60,000 ms limit uses up all the free time.
        FreeCastingQuota.consumeSessionUsage(context, 1_000_000L, 900_000L)
        assertTrue(FreeCastingQuota.statusText(context).startsWith("Free casting time used up. Renews at "))
    }

    @Test
    fun zeroMeansNoLimit() {
        ZeroAppStatus.update(true, "", dailyLimitMinutes = 0, sessionLimitMinutes = 0)
        // With both limits at zero, even 10,000,000 ms of charged usage leaves the maximum value.
        FreeCastingQuota.consumeSessionUsage(context, 10_000_000L, 0L)
        assertEquals(Long.MAX_VALUE, FreeCastingQuota.refresh(context))
        assertEquals("Free casting: no time limit", FreeCastingQuota.statusText(context))
    }
}
