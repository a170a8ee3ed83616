/*
 * Carries a fixed set of status values, together with the activity and the UI state holders they
 * are meant to update, and replays them into MainActivityContentHandlers.applyRemoteAppStatus when
 * run. Wrapping them in a Runnable lets the whole update travel as one argument-free call, run
 * wherever a Runnable is accepted.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.remotecloud.AppAvailability

/**
 * The first ten parameters are plain values fixed at construction; after them come the activity
 * and eleven state holders. The holders are star-projected, so this class cannot write to them and
 * only passes them on.
 */
class ApplyRemoteAppStatus(
    private val enabled: Boolean,
    private val forceUpdate: Boolean,
    private val message: String,
    private val updateUrl: String,
    private val serverPopupTitle: String,
    private val popupEnabled: Boolean,
    private val serverPopupMessage: String,
    private val popupVersion: Int,
    private val windowReset: Boolean,
    private val availability: AppAvailability,
    private val activity: MainActivity,
    private val appEnabled: MutableState<*>,
    private val serverMessage: MutableState<*>,
    private val updateRequired: MutableState<*>,
    private val serverUpdateUrl: MutableState<*>,
    private val limitPopupVisible: MutableState<*>,
    private val popupTitle: MutableState<*>,
    private val popupMessage: MutableState<*>,
    private val popupVisible: MutableState<*>,
    private val seenVersion: MutableState<*>,
    private val statusMessage: MutableState<*>,
    private val remoteStatus: MutableState<*>,
) : Runnable {

    /**
     * Forwards every captured value by name to applyRemoteAppStatus, so the parameter order here
     * does not matter.
     */
    override fun run() {
        // Each run repeats the same call with the same captured values, and whatever the handler
        // returns is dropped because run returns Unit.
        MainActivityContentHandlers.applyRemoteAppStatus(
            enabled = enabled,
            forceUpdate = forceUpdate,
            message = message,
            updateUrl = updateUrl,
            serverPopupTitle = serverPopupTitle,
            popupEnabled = popupEnabled,
            serverPopupMessage = serverPopupMessage,
            popupVersion = popupVersion,
            windowReset = windowReset,
            availability = availability,
            activity = activity,
            appEnabled = appEnabled,
            serverMessage = serverMessage,
            updateRequired = updateRequired,
            serverUpdateUrl = serverUpdateUrl,
            limitPopupVisible = limitPopupVisible,
            popupTitle = popupTitle,
            popupMessage = popupMessage,
            popupVisible = popupVisible,
            seenVersion = seenVersion,
            statusMessage = statusMessage,
            remoteStatus = remoteStatus,
        )
    }
}
