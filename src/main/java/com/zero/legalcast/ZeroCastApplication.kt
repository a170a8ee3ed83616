/*
 * Sets up the remote registry when the process starts and tells the quick-cast listener service
 * whether any activity is visible. It counts activities from started to stopped and reports only
 * when that count moves into or out of zero. If background keep-alive is enabled in preferences,
 * it also starts the listener service.
 */
package com.zero.legalcast

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.settings.CastPreferences

class ZeroCastApplication : Application() {
    private var startedActivityCount = 0

    override fun onCreate() {
        super.onCreate()
        // Runs before callbacks are registered, so the registry is ready before any activity
        // starts.
        SupabaseRemoteRegistry.init(this)
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                startedActivityCount += 1
                // Only the change from 0 to 1 started activities reports the app as visible.
                if (startedActivityCount == 1) QuickCastListenerService.setAppVisible(this@ZeroCastApplication, true)
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                // The floor at 0 stops an unmatched stop from pushing the count negative.
                startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                // During a configuration change the stopping activity is recreated at once, so the
                // hidden report is skipped.
                if (startedActivityCount == 0 && !activity.isChangingConfigurations) {
                    QuickCastListenerService.setAppVisible(this@ZeroCastApplication, false)
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        if (CastPreferences(this).backgroundKeepAliveEnabled) {
            // A failed service start is swallowed here, so application startup continues without
            // it.
            runCatching { QuickCastListenerService.start(this) }
        }
    }
}
