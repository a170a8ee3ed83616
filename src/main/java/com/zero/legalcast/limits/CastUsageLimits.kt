package com.zero.legalcast.limits

import android.content.Context

/**
 * The free-time usage window, kept in SharedPreferences: when it started, the time used in it, and
 * the version of the limit-reset popup already shown.
 */
object CastUsageLimits {
    private const val HOUR_MS = 3_600_000L

    internal fun store(context: Context) =
        context.applicationContext.getSharedPreferences("zero_cast_usage", Context.MODE_PRIVATE)

    /**
     * Starts a new window when none is running or the old one is older than resetHours, and says
     * whether an old window ran out (a first window is no reset).
     */
    @Synchronized
    fun ensureWindow(context: Context, resetHours: Int): Boolean {
        val store = store(context)
        val now = System.currentTimeMillis()
        val start = store.getLong("window_start", 0L)
        if (start > 0L && now - start < resetHours.coerceAtLeast(1) * HOUR_MS) return false
        store.edit().putLong("window_start", now).putLong("used_ms", 0L).apply()
        return start > 0L
    }

    /** When the current window ends and the free time renews. */
    fun windowEndsAt(context: Context, resetHours: Int): Long =
        store(context).getLong("window_start", 0L) + resetHours.coerceAtLeast(1) * HOUR_MS

    fun resetPopupSeenVersion(context: Context): Int = store(context).getInt("reset_popup_seen", 0)

    fun markResetPopupSeen(context: Context, version: Int) {
        store(context).edit().putInt("reset_popup_seen", version).apply()
    }
}
