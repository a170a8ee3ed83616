/*
 * Holds one process-wide snapshot of app availability, popups, feature switches, quality defaults
 * and usage limits, which only update can change. Each field is volatile on its own, so readers on
 * any thread see each write. No lock groups the writes into one change.
 */
package com.zero.legalcast

object ZeroAppStatus {
    @Volatile var enabled: Boolean = true
        private set
    @Volatile var message: String = "Zero is available."
        private set
    @Volatile var popupEnabled: Boolean = false
        private set
    @Volatile var popupTitle: String = "Zero"
        private set
    @Volatile var popupMessage: String = ""
        private set
    @Volatile var popupVersion: Int = 0
        private set
    @Volatile var updateRequired: Boolean = false
        private set
    @Volatile var updateUrl: String = ""
        private set
    @Volatile var remoteCastEnabled: Boolean = true
        private set
    @Volatile var lanCastEnabled: Boolean = true
        private set
    @Volatile var audioCastEnabled: Boolean = true
        private set
    @Volatile var remoteControlFeatureEnabled: Boolean = true
        private set
    @Volatile var defaultAdaptiveQuality: Boolean = false
        private set
    @Volatile var defaultResolutionHeight: Int = 720
        private set
    @Volatile var defaultFramesPerSecond: Int = 30
        private set
    @Volatile var sessionLimitMinutes: Int = 0
        private set
    @Volatile var dailyLimitMinutes: Int = 0
        private set
    @Volatile var dailyLimitResetHours: Int = 24
        private set
    @Volatile var limitResetPopupEnabled: Boolean = false
        private set
    @Volatile var limitResetPopupTitle: String = "Zero"
        private set
    @Volatile var limitResetPopupMessage: String = ""
        private set
    @Volatile var limitResetPopupVersion: Int = 0
        private set

    /**
     * Every argument left out resets its field to the default shown here rather than keeping the
     * current value. For example, update(true, "") turns popupEnabled back off and
     * remoteCastEnabled back on. Popup versions are stored as given and are not compared with
     * earlier values.
     */
    fun update(
        enabled: Boolean,
        message: String,
        popupEnabled: Boolean = false,
        popupTitle: String = "Zero",
        popupMessage: String = "",
        popupVersion: Int = 0,
        updateRequired: Boolean = false,
        updateUrl: String = "",
        remoteCastEnabled: Boolean = true,
        lanCastEnabled: Boolean = true,
        audioCastEnabled: Boolean = true,
        remoteControlFeatureEnabled: Boolean = true,
        defaultAdaptiveQuality: Boolean = false,
        defaultResolutionHeight: Int = 720,
        defaultFramesPerSecond: Int = 30,
        sessionLimitMinutes: Int = 0,
        dailyLimitMinutes: Int = 0,
        dailyLimitResetHours: Int = 24,
        limitResetPopupEnabled: Boolean = false,
        limitResetPopupTitle: String = "Zero",
        limitResetPopupMessage: String = "",
        limitResetPopupVersion: Int = 0,
    ) {
        this.enabled = enabled
        // A blank message is replaced by wording that matches the enabled flag.
        this.message = message.ifBlank {
            if (enabled) "Zero is available." else "Zero is temporarily unavailable."
        }
        this.popupEnabled = popupEnabled
        // Blank popup titles fall back to "Zero", but blank popup messages are kept as they are.
        this.popupTitle = popupTitle.ifBlank { "Zero" }
        this.popupMessage = popupMessage
        this.popupVersion = popupVersion
        this.updateRequired = updateRequired
        this.updateUrl = updateUrl
        this.remoteCastEnabled = remoteCastEnabled
        this.lanCastEnabled = lanCastEnabled
        this.audioCastEnabled = audioCastEnabled
        this.remoteControlFeatureEnabled = remoteControlFeatureEnabled
        this.defaultAdaptiveQuality = defaultAdaptiveQuality
        // Heights are clamped to 720..2160, so 480 becomes 720 and 4320 becomes 2160.
        this.defaultResolutionHeight = defaultResolutionHeight.coerceIn(720, 2160)
        // Frame rates are clamped to 15..90, so 120 becomes 90.
        this.defaultFramesPerSecond = defaultFramesPerSecond.coerceIn(15, 90)
        // Negative limits become 0, the same value as the default for both limits.
        this.sessionLimitMinutes = sessionLimitMinutes.coerceAtLeast(0)
        this.dailyLimitMinutes = dailyLimitMinutes.coerceAtLeast(0)
        // The reset period is at least one hour, so 0 or a negative value becomes 1.
        this.dailyLimitResetHours = dailyLimitResetHours.coerceAtLeast(1)
        this.limitResetPopupEnabled = limitResetPopupEnabled
        this.limitResetPopupTitle = limitResetPopupTitle.ifBlank { "Zero" }
        this.limitResetPopupMessage = limitResetPopupMessage
        this.limitResetPopupVersion = limitResetPopupVersion.coerceAtLeast(0)
    }
}
