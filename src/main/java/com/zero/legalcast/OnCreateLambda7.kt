package com.zero.legalcast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class OnCreateLambda7(
    private val activity: MainActivity,
    private val list: SnapshotStateList<*>,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
) : (String) -> Any? {

    /**
     * Adds the string argument to the captured activity, list and states. The result of
     * handleLambda7 is returned as is.
     */
    override fun invoke(value: String): Any {
        return MainActivityOnCreate11.handleLambda7(
            activity = activity,
            list = list,
            stateA = stateA,
            stateB = stateB,
            stateC = stateC,
            value = value,
        )
    }
}
