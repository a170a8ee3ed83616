/*
 * Value holder for a peer found over local P2P.
 */
package com.zero.legalcast.sharing

data class ShareRadarPeer(
    val id: String,
    val name: String,
    val p2pAddress: String,
    val platform: String,
    val ssid: String = "",
    val password: String = "",
) {
    /**
     * Uses "Z" when the name is blank after trimming.
     */
    val initial: String get() = name.trim().firstOrNull()?.uppercase() ?: "Z"
    val detailLabel: String get() = "$platform - Local P2P"
}
