/*
 * Value holder for SSID, password, host address, band and frequency in MHz.
 */
package com.zero.legalcast.sharing

data class QrWifiNetwork(
    val ssid: String,
    val password: String,
    val hostAddress: String,
    val band: String,
    val frequencyMhz: Int,
)
