package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.limits.FreeCastingQuota
import com.zero.legalcast.subscription.SubscriptionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Updates the casting status text once per second for as long as the coroutine runs.
internal suspend fun MainActivity.runFreeCastingStatus(
    freeCastingStatus: MutableState<String>,
) {
    while (true) {
        freeCastingStatus.value =
            if (SubscriptionManager.isPremium(this)) {
                "Premium casting: unlimited"
            } else {
                // Runs on the IO dispatcher to keep the calling thread free. The returned Long is
                // not used here.
                withContext(Dispatchers.IO) { refreshFreeCastingQuota() }
                FreeCastingQuota.statusText(this)
            }
        // The loop ends only when the coroutine is cancelled, which delay reports by throwing.
        delay(1_000)
    }
}
