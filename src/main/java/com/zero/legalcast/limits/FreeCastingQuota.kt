package com.zero.legalcast.limits

import android.content.Context
import com.zero.legalcast.ZeroAppStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Free casting time: dailyLimitMinutes per usage window and sessionLimitMinutes per viewer session,
 * from ZeroAppStatus (0 means no limit).
 */
object FreeCastingQuota {
    private const val MINUTE_MS = 60_000L

    /** Starts a new window when due, and returns the free time left in it, in ms. */
    fun refresh(context: Context): Long {
        CastUsageLimits.renewWindow(context, ZeroAppStatus.dailyLimitResetHours)
        return remaining(context)
    }

    /** The free time left in this window. */
    private fun remaining(context: Context): Long {
        val daily = ZeroAppStatus.dailyLimitMinutes
        return if (daily == 0) Long.MAX_VALUE else daily * MINUTE_MS - CastUsageLimits.store(context).getLong("used_ms", 0L)
    }

    fun statusText(context: Context): String {
        val left = remaining(context)
        return when {
            left == Long.MAX_VALUE -> "Free casting: no time limit"
            left > 0L -> "Free casting: ${(left + MINUTE_MS - 1) / MINUTE_MS} min left"
            else -> {
                val renews = CastUsageLimits.windowEndsAt(context, ZeroAppStatus.dailyLimitResetHours)
                "Free casting time used up. Renews at ${SimpleDateFormat("HH:mm", Locale.US).format(Date(renews))}."
            }
        }
    }

    /**
     * Charges the time since lastTickMs to the window and the session, and returns what is left. A
     * tick that does not follow the last charged one starts a new session.
     */
    @Synchronized
    fun consumeSessionUsage(context: Context, nowMs: Long, lastTickMs: Long): Long {
        CastUsageLimits.renewWindow(context, ZeroAppStatus.dailyLimitResetHours)
        val store = CastUsageLimits.store(context)
        val elapsed = (nowMs - lastTickMs).coerceAtLeast(0L)
        val sessionUsed = if (store.getLong("session_last_tick", -1L) == lastTickMs) store.getLong("session_used_ms", 0L) else 0L
        store.edit()
            .putLong("used_ms", store.getLong("used_ms", 0L) + elapsed)
            .putLong("session_used_ms", sessionUsed + elapsed)
            .putLong("session_last_tick", nowMs)
            .apply()
        val session = ZeroAppStatus.sessionLimitMinutes
        val sessionLeft = if (session == 0) Long.MAX_VALUE else session * MINUTE_MS - (sessionUsed + elapsed)
        return minOf(remaining(context), sessionLeft)
    }
}
