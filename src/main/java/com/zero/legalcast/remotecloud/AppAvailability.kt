package com.zero.legalcast.remotecloud

/** The server's feature switches, quality defaults and free-time limits (see ZeroAppStatus). */
data class AppAvailability(
    val remoteCastEnabled: Boolean = true,
    val lanCastEnabled: Boolean = true,
    val audioCastEnabled: Boolean = true,
    val remoteControlFeatureEnabled: Boolean = true,
    val defaultAdaptiveQuality: Boolean = false,
    val defaultResolutionHeight: Int = 720,
    val defaultFramesPerSecond: Int = 30,
    val sessionLimitMinutes: Int = 0,
    val dailyLimitMinutes: Int = 0,
    val dailyLimitResetHours: Int = 24,
    val limitResetPopupEnabled: Boolean = false,
    val limitResetPopupTitle: String = "Zero",
    val limitResetPopupMessage: String = "",
    val limitResetPopupVersion: Int = 0,
)
