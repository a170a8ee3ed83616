package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zero.legalcast.settings.CastPreferences

/**
 * Places the premium card as a lazy list item. Every argument goes to PremiumCardContent
 * unchanged, so the caller owns and keeps all the state holders.
 */
@Composable
internal fun LazyItemScope.PremiumCardItem(
    remoteSyncing: Boolean,
    onRefreshRemoteDevices: () -> Unit,
    remoteControlPremium: Boolean,
    preferences: CastPreferences,
    remoteControlRequested: MutableState<Boolean>,
    showPremiumBanner: () -> Unit,
    remoteControlReady: MutableState<Boolean>,
    selectedTab: MutableState<ZeroNavTab>,
    onOpenKeepAliveSettings: () -> Unit,
) {
    // The card supplies the column scope that PremiumCardContent extends.
    PremiumCard {
        PremiumCardContent(
            remoteSyncing = remoteSyncing,
            onRefreshRemoteDevices = onRefreshRemoteDevices,
            remoteControlPremium = remoteControlPremium,
            preferences = preferences,
            remoteControlRequested = remoteControlRequested,
            showPremiumBanner = showPremiumBanner,
            remoteControlReady = remoteControlReady,
            selectedTab = selectedTab,
            onOpenKeepAliveSettings = onOpenKeepAliveSettings,
        )
    }
}
