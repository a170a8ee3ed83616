package com.zero.legalcast.discovery

/**
 * A device that can show its screen: found on the LAN, or in the cloud registry (platform "REMOTE").
 * canQuickCast marks a device that trusts this one, so no prompt is shown there.
 */
data class CastDevice(
    val id: String,
    val name: String,
    val address: String,
    val platform: String,
    val canQuickCast: Boolean = false,
    val port: Int = 0,
)
