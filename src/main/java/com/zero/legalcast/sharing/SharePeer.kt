/*
 * Plain value holder for a reachable peer, with a combined endpoint label.
 */
package com.zero.legalcast.sharing

data class SharePeer(
    val id: String,
    val name: String,
    val address: String,
    val port: Int,
    val platform: String,
    val lastSeen: Long = System.currentTimeMillis(),
) {
    val endpointLabel: String get() = "$address:$port"
}
