package com.zero.legalcast.signaling

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import com.zero.legalcast.discovery.CastDevice

/** LAN casting: discovery, the request listener, screen capture on one side and the viewer's frames on the other. */
object CastRuntime {
    val localDeviceId: String get() = TODO("lan-cast")

    val trustedDevices: List<TrustedDevice> get() = TODO("lan-cast")

    val screenSharingActive: Boolean get() = TODO("lan-cast")

    val latestViewerFrame: Bitmap? get() = TODO("lan-cast")

    val viewerConnectionStatus: String get() = TODO("lan-cast")

    val liveMetrics: StreamMetrics get() = TODO("lan-cast")

    fun init(context: Context): Unit = TODO("lan-cast")

    fun startListener(): Unit = TODO("lan-cast")

    fun trustedDeviceIds(): List<String> = TODO("lan-cast")

    fun forgetTrustedDevice(deviceId: String): Unit = TODO("lan-cast")

    fun startDiscovery(onFound: (CastDevice) -> Unit, onLost: (String) -> Unit): Unit = TODO("lan-cast")

    fun requestCast(device: CastDevice, highQuality: Boolean, onStatus: (String) -> Unit): Unit = TODO("lan-cast")

    fun stopActiveScreenSharing(activity: Activity): Unit = TODO("lan-cast")

    fun sendViewerQualitySettings(activity: Activity): Unit = TODO("lan-cast")
}
