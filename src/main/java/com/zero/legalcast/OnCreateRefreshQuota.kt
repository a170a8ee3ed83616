/*
 * Forwards the free-casting quota refresh and returns its Long result unchanged.
 */
package com.zero.legalcast

import com.zero.legalcast.limits.FreeCastingQuota

internal fun MainActivity.refreshFreeCastingQuota(): Long {
    return FreeCastingQuota.refresh(this)
}
