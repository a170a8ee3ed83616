package com.zero.legalcast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class HandleTransferMessage(
    private val activity: MainActivity,
    private val transferHistory: SnapshotStateList<*>,
    private val shareStatus: MutableState<*>,
    private val pairing: MutableState<*>,
    private val transferPaused: MutableState<*>,
) : (String) -> Any? {

    /**
     * Adds the string argument to the captured activity, list and states. The result of
     * handleTransferMessage is returned as is.
     */
    override fun invoke(message: String): Any {
        return MainActivityContentHandlers.handleTransferMessage(
            activity = activity,
            transferHistory = transferHistory,
            shareStatus = shareStatus,
            pairing = pairing,
            transferPaused = transferPaused,
            message = message,
        )
    }
}
