package com.zero.legalcast.keepalive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps the cast request listener running while the app is in the background. */
class QuickCastListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context): Unit = TODO("lan-cast")

        fun setAppVisible(context: Context, visible: Boolean): Unit = TODO("lan-cast")
    }
}
