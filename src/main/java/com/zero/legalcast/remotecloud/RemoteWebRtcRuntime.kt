package com.zero.legalcast.remotecloud

import android.app.Activity

/** Remote casting over WebRTC, signalled through the registry rows of a cast request. */
object RemoteWebRtcRuntime {
    fun startViewer(activity: Activity, deviceId: String, requestId: String): Unit = TODO("webrtc")
}
