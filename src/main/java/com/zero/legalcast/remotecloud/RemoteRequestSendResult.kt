package com.zero.legalcast.remotecloud

/** The text to show for a remote cast request, and its id; a failed request has a blank id. */
data class RemoteRequestSendResult(
    val message: String,
    val requestId: String,
)
