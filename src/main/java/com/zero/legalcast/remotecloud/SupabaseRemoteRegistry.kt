package com.zero.legalcast.remotecloud

import android.content.Context
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastQualitySettings

/** The cloud registry of device UIDs, app status and remote cast requests. */
object SupabaseRemoteRegistry {
    fun init(context: Context): Unit = TODO("registry")

    fun uidForDevice(deviceId: String, suffix: String): String = TODO("registry")

    fun refreshPresence(
        deviceId: String,
        suffix: String,
        trustedDeviceIds: List<String>,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ): Unit = TODO("registry")

    fun claimUid(
        deviceId: String,
        desiredSuffix: String,
        trustedDeviceIds: List<String>,
        onClaimed: (String) -> Unit,
        onError: (String) -> Unit,
    ): Unit = TODO("registry")

    fun searchDeviceByUid(
        uid: String,
        localDeviceId: String,
        suffix: String,
        onResult: (CastDevice?) -> Unit,
        onError: (String) -> Unit,
    ): Unit = TODO("registry")

    fun fetchTrustedRemoteDevices(
        localDeviceId: String,
        onLoaded: (List<CastDevice>) -> Unit,
        onError: (String) -> Unit,
    ): Unit = TODO("registry")

    fun forgetTrustedRemoteDevice(localDeviceId: String, deviceId: String, onResult: (String) -> Unit): Unit = TODO("registry")

    fun isRemoteQuickCastTrusted(localDeviceId: String, deviceId: String, localUid: String): Boolean = TODO("registry")

    fun refreshAppAvailability(
        callback: (
            enabled: Boolean,
            message: String,
            popupEnabled: Boolean,
            popupTitle: String,
            popupMessage: String,
            popupVersion: Int,
            updateRequired: Boolean,
            minimumVersionCode: Int,
            updateUrl: String,
            config: AppAvailability,
        ) -> Unit,
    ): Unit = TODO("registry")

    fun sendRemoteCastRequest(
        targetDeviceId: String,
        targetAddress: String,
        requesterId: String,
        requesterUid: String,
        requesterName: String,
        highQuality: Boolean,
        quality: CastQualitySettings,
        onResult: (RemoteRequestSendResult) -> Unit,
    ): Unit = TODO("registry")
}
