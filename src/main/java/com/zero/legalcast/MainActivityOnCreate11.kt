package com.zero.legalcast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.remotecloud.AppAvailability

/**
 * Hands the captured values of the OnCreateLambda classes on to the home screen content's own
 * handlers, in the same order.
 */
@Suppress("UNCHECKED_CAST")
internal object MainActivityOnCreate11 {
    fun handleLambda7(
        activity: MainActivity,
        list: SnapshotStateList<*>,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        value: String,
    ): Any =
        MainActivityOnCreateContent(activity).handleTransferMessage(
            list as SnapshotStateList<TransferUiItem>,
            stateA as MutableState<String>,
            stateB as MutableState<Boolean>,
            stateC as MutableState<Boolean>,
            value,
        )

    fun runLambda28(
        list: SnapshotStateList<*>,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        stateD: MutableState<*>,
        activity: MainActivity,
        stateE: MutableState<*>,
    ): Any =
        MainActivityOnCreateContent(activity).onDiscoveryClick(
            list as SnapshotStateList<CastDevice>,
            stateA as MutableState<Boolean>,
            stateB as MutableState<String>,
            stateC as MutableState<String>,
            stateD as MutableState<Boolean>,
            activity,
            stateE as MutableState<String>,
        )

    fun runLambda57(
        flagA: Boolean,
        flagB: Boolean,
        textA: String,
        textB: String,
        textC: String,
        flagC: Boolean,
        textD: String,
        count: Int,
        flagD: Boolean,
        availability: AppAvailability,
        activity: MainActivity,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        stateD: MutableState<*>,
        stateE: MutableState<*>,
        stateF: MutableState<*>,
        stateG: MutableState<*>,
        stateH: MutableState<*>,
        stateI: MutableState<*>,
        stateJ: MutableState<*>,
        stateK: MutableState<*>,
    ) {
        MainActivityOnCreateContent(activity).applyRemoteAppStatus(
            flagA, flagB, textA, textB, textC, flagC, textD, count, flagD, availability,
            stateA as MutableState<Boolean>,
            stateB as MutableState<String>,
            stateC as MutableState<Boolean>,
            stateD as MutableState<String>,
            stateE as MutableState<Boolean>,
            stateF as MutableState<String>,
            stateG as MutableState<String>,
            stateH as MutableState<Boolean>,
            stateI as MutableState<Int>,
            stateJ as MutableState<String>,
            stateK as MutableState<String>,
        )
    }
}
