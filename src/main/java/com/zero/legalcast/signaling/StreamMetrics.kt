package com.zero.legalcast.signaling

/** Live figures of the stream the viewer receives. */
data class StreamMetrics(
    val framesPerSecond: Int = 0,
    val bitrateKbps: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val latencyMs: Long = 0L,
)
