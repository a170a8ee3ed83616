/*
 * Each property reads or writes SharedPreferences on every access, with no cached copy, and writes
 * go through apply. Quality getters fall back to ZeroAppStatus at read time, so a value the user
 * stored wins and otherwise the server's current default is used. qualitySettings packs either the
 * stored values or the free plan's fixed ones into a CastQualitySettings for a cast request.
 */
package com.zero.legalcast.settings

import android.content.Context
import com.zero.legalcast.ZeroAppStatus

/** The quality a cast request carries. */
data class CastQualitySettings(
    val resolutionHeight: Int,
    val framesPerSecond: Int,
    val adaptiveQuality: Boolean,
    val lowLatency: Boolean,
    val networkPriority: Boolean,
)

/** The user's settings, kept in SharedPreferences. Quality defaults come from the server. */
class CastPreferences(context: Context) {
    /**
     * The application context keeps this object from holding on to an Activity.
     */
    private val store = context.applicationContext.getSharedPreferences("zero_cast_settings", Context.MODE_PRIVATE)

    var remoteUidSuffix: String
        get() = store.getString("remote_uid_suffix", "").orEmpty()
        set(value) = store.edit().putString("remote_uid_suffix", value).apply()

    var remoteControlEnabled: Boolean
        get() = store.getBoolean("remote_control", false)
        /**
         * Renamed because this setter and setRemoteControlEnabled below would otherwise share one
         * JVM signature.
         */
        @JvmName("putRemoteControlEnabled")
        set(value) = store.edit().putBoolean("remote_control", value).apply()

    val backgroundKeepAliveEnabled: Boolean
        get() = store.getBoolean("background_keep_alive", true)

    val networkPriorityEnabled: Boolean
        get() = store.getBoolean("network_priority", false)

    val adaptiveQualityEnabled: Boolean
        get() = store.getBoolean("adaptive_quality", ZeroAppStatus.defaultAdaptiveQuality)

    val lowLatencyEnabled: Boolean
        get() = store.getBoolean("low_latency", false)

    val resolutionHeight: Int
        get() = store.getInt("resolution_height", ZeroAppStatus.defaultResolutionHeight)

    val framesPerSecond: Int
        get() = store.getInt("frames_per_second", ZeroAppStatus.defaultFramesPerSecond)

    /**
     * Goes through the property setter, so both routes write the same key.
     */
    fun setRemoteControlEnabled(enabled: Boolean) {
        remoteControlEnabled = enabled
    }

    fun setNetworkPriorityEnabled(enabled: Boolean) = store.edit().putBoolean("network_priority", enabled).apply()

    fun setAdaptiveQualityEnabled(enabled: Boolean) = store.edit().putBoolean("adaptive_quality", enabled).apply()

    fun setLowLatencyEnabled(enabled: Boolean) = store.edit().putBoolean("low_latency", enabled).apply()

    fun setResolutionHeight(height: Int) = store.edit().putInt("resolution_height", height).apply()

    fun setFramesPerSecond(framesPerSecond: Int) = store.edit().putInt("frames_per_second", framesPerSecond).apply()

    /** The stored quality with premium; the free plan's 720p at 30 fps with every option off without. */
    fun qualitySettings(premium: Boolean): CastQualitySettings =
        if (premium) {
            // Premium uses the stored values, or the server defaults where none is stored.
            CastQualitySettings(resolutionHeight, framesPerSecond, adaptiveQualityEnabled, lowLatencyEnabled, networkPriorityEnabled)
        } else {
            // The free plan ignores both stored choices and server defaults.
            CastQualitySettings(720, 30, adaptiveQuality = false, lowLatency = false, networkPriority = false)
        }
}
