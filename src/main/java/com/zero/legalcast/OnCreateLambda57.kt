package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.remotecloud.AppAvailability

/**
 * The flags, texts, count and availability are fixed when this object is built. The MutableState
 * holders are read when run() executes, so their values can differ from those at construction.
 */
class OnCreateLambda57(
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val textA: String,
    private val textB: String,
    private val textC: String,
    private val flagC: Boolean,
    private val textD: String,
    private val count: Int,
    private val flagD: Boolean,
    private val availability: AppAvailability,
    private val activity: MainActivity,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val stateE: MutableState<*>,
    private val stateF: MutableState<*>,
    private val stateG: MutableState<*>,
    private val stateH: MutableState<*>,
    private val stateI: MutableState<*>,
    private val stateJ: MutableState<*>,
    private val stateK: MutableState<*>,
) : Runnable {

    /**
     * Forwards every captured value by name to runLambda57, so the parameter order here does not
     * matter.
     */
    override fun run() {
        MainActivityOnCreate11.runLambda57(
            flagA = flagA,
            flagB = flagB,
            textA = textA,
            textB = textB,
            textC = textC,
            flagC = flagC,
            textD = textD,
            count = count,
            flagD = flagD,
            availability = availability,
            activity = activity,
            stateA = stateA,
            stateB = stateB,
            stateC = stateC,
            stateD = stateD,
            stateE = stateE,
            stateF = stateF,
            stateG = stateG,
            stateH = stateH,
            stateI = stateI,
            stateJ = stateJ,
            stateK = stateK,
        )
    }
}
