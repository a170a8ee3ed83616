package com.zero.legalcast.signaling

/** A device that was allowed to view this screen once and may now cast without a prompt. */
data class TrustedDevice(
    val id: String,
    val name: String,
)
