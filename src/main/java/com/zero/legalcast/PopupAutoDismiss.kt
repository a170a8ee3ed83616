/*
 * If auto-dismiss is set, waits five seconds, hides the popup, then clears the flag so later calls
 * return at once.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun autoDismissPopup(popupAutoDismissState: MutableState<Boolean>, popupVisibleState: MutableState<Boolean>) {
    if (popupAutoDismissState.value) {
        delay(5000)
        popupVisibleState.value = false
        popupAutoDismissState.value = false
    }
}
