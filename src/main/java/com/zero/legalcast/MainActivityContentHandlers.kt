/*
 * Turns the type-erased states held by the handler classes back into typed states, and calls the
 * matching method of MainActivityOnCreateContent. Each method builds a new
 * MainActivityOnCreateContent around the given activity and returns whatever that method returns.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.remotecloud.AppAvailability

/**
 * Hands the captured values of HandleTransferMessage, DiscoveryClick and ApplyRemoteAppStatus on
 * to the home screen content's own handlers, in the same order.
 */
@Suppress("UNCHECKED_CAST")
internal object MainActivityContentHandlers {
    /**
     * The casts are unchecked, and generic arguments are erased at runtime. A state holding the
     * wrong type is therefore not caught here, only where its value is later read as the expected
     * type.
     */
    fun handleTransferMessage(
        activity: MainActivity,
        transferHistory: SnapshotStateList<*>,
        shareStatus: MutableState<*>,
        pairing: MutableState<*>,
        transferPaused: MutableState<*>,
        message: String,
    ): Any =
        MainActivityOnCreateContent(activity).handleTransferMessage(
            transferHistory as SnapshotStateList<TransferUiItem>,
            shareStatus as MutableState<String>,
            pairing as MutableState<Boolean>,
            transferPaused as MutableState<Boolean>,
            message,
        )

    /**
     * The activity is used twice: it builds the content object and is also passed to
     * onDiscoveryClick as an argument.
     */
    fun onDiscoveryClick(
        nearbyDevices: SnapshotStateList<*>,
        appEnabled: MutableState<*>,
        serverMessage: MutableState<*>,
        statusMessage: MutableState<*>,
        isScanning: MutableState<*>,
        activity: MainActivity,
        localUid: MutableState<*>,
    ): Any =
        MainActivityOnCreateContent(activity).onDiscoveryClick(
            nearbyDevices as SnapshotStateList<CastDevice>,
            appEnabled as MutableState<Boolean>,
            serverMessage as MutableState<String>,
            statusMessage as MutableState<String>,
            isScanning as MutableState<Boolean>,
            activity,
            localUid as MutableState<String>,
        )

    /**
     * Unlike the other two methods, this one returns nothing, matching ApplyRemoteAppStatus, which
     * is a Runnable.
     */
    fun applyRemoteAppStatus(
        enabled: Boolean,
        forceUpdate: Boolean,
        message: String,
        updateUrl: String,
        serverPopupTitle: String,
        popupEnabled: Boolean,
        serverPopupMessage: String,
        popupVersion: Int,
        windowReset: Boolean,
        availability: AppAvailability,
        activity: MainActivity,
        appEnabled: MutableState<*>,
        serverMessage: MutableState<*>,
        updateRequired: MutableState<*>,
        serverUpdateUrl: MutableState<*>,
        limitPopupVisible: MutableState<*>,
        popupTitle: MutableState<*>,
        popupMessage: MutableState<*>,
        popupVisible: MutableState<*>,
        seenVersion: MutableState<*>,
        statusMessage: MutableState<*>,
        remoteStatus: MutableState<*>,
    ) {
        // The ten plain values go through positionally, before the eleven casts. Reordering either
        // the parameters or the call's arguments would shift values into the wrong slots.
        MainActivityOnCreateContent(activity).applyRemoteAppStatus(
            enabled, forceUpdate, message, updateUrl, serverPopupTitle, popupEnabled, serverPopupMessage,
            popupVersion, windowReset, availability,
            appEnabled as MutableState<Boolean>,
            serverMessage as MutableState<String>,
            updateRequired as MutableState<Boolean>,
            serverUpdateUrl as MutableState<String>,
            limitPopupVisible as MutableState<Boolean>,
            popupTitle as MutableState<String>,
            popupMessage as MutableState<String>,
            popupVisible as MutableState<Boolean>,
            seenVersion as MutableState<Int>,
            statusMessage as MutableState<String>,
            remoteStatus as MutableState<String>,
        )
    }
}
