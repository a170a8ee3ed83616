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
     * Starts a new window when none is running or the old one is older than resetHours. The
     * renewal of an old window (a first window is no reset) is kept until ensureWindow reports it.
     */
    @Synchronized
    fun renewWindow(context: Context, resetHours: Int) {
        val store = store(context)
        val now = System.currentTimeMillis()
        val start = store.getLong("window_start", 0L)
        if (start > 0L && now - start < resetHours.coerceAtLeast(1) * HOUR_MS) return
        val edit = store.edit().putLong("window_start", now).putLong("used_ms", 0L)
        if (start > 0L) edit.putBoolean("window_reset", true)
        edit.apply()
    }

    /** Renews the window when due, and says once whether an old window ran out since the last call. */
    @Synchronized
    fun ensureWindow(context: Context, resetHours: Int): Boolean {
        renewWindow(context, resetHours)
        val store = store(context)
        val reset = store.getBoolean("window_reset", false)
        if (reset) store.edit().remove("window_reset").apply()
        return reset
    }

    /** When the current window ends and the free time renews. */
    fun windowEndsAt(context: Context, resetHours: Int): Long =
        store(context).getLong("window_start", 0L) + resetHours.coerceAtLeast(1) * HOUR_MS

    fun resetPopupSeenVersion(context: Context): Int = store(context).getInt("reset_popup_seen", 0)

    fun markResetPopupSeen(context: Context, version: Int) {
        store(context).edit().putInt("reset_popup_seen", version).apply()
    }
}
