package com.zero.legalcast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Packages the captured list, states and activity into a no-argument function. Each call forwards
 * them unchanged to runLambda28 and returns its result.
 */
class OnCreateLambda28(
    private val list: SnapshotStateList<*>,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val activity: MainActivity,
    private val stateE: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any {
        return MainActivityOnCreate11.runLambda28(
            list = list,
            stateA = stateA,
            stateB = stateB,
            stateC = stateC,
            stateD = stateD,
            activity = activity,
            stateE = stateE,
        )
    }
}
