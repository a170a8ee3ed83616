package com.zero.legalcast.subscription

import android.content.Context
import androidx.annotation.VisibleForTesting

/**
 * Stand-in for the app store's billing service, which can't be had here. It always answers
 * unpaid: no store, setting or server turns premium on. Only a test's own call to setPremium does.
 */
object SubscriptionManager {
    @Volatile
    private var premium = false

    fun isPremium(context: Context): Boolean = premium

    /** Asks the store for the current purchase; with no store here the answer stays unpaid. */
    fun refresh(context: Context) = Unit

    @VisibleForTesting
    fun setPremium(value: Boolean) {
        premium = value
    }
}
