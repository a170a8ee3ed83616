/*
 * Draws a lazy-list item that shows PremiumTopBar with the text "Zero Cast", false and the stored
 * settings callback, or skips its group when the composer allows, with trace markers around the
 * call only while tracing runs.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class CastHomeTopBarItem(
    private val onOpenSettings: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Only bit 0x10 set with bit 0x01 clear gives 16, so changed = 0x10 skips if the composer
        // is skipping, while 0x11 yields 17 and redraws.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -464309807,
                    changed,
                    -1,
                    "com.zero.legalcast.CastHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1285)"
                )
            }
            PremiumTopBar("Zero Cast", false, onOpenSettings, composer, 54)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
