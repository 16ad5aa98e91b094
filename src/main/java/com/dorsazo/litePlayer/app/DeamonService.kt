/*
 * Bound service that hands clients the binder of a private KeepRunningServer subclass, whose
 * native and JVM crash callbacks both do nothing.
 */
package com.dorsazo.litePlayer.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

class DeamonService : Service() {
    private val watchdog = Watchdog()

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder? {
        return watchdog.binder
    }

    private class Watchdog : KeepRunningServer() {
        override fun onNativeCrash(crashTime: Long) = Unit

        override fun onJvmCrash(crashTime: Long, stack: String) = Unit
    }
}
