/*
 * Sets up logging and then starts a different group of services depending on which process is
 * running. The server process only boots the server layer and its message handler. The player
 * process initializes AppContext first, then starts caching, screen, player, channel, sync, debug,
 * binding and subtitle services in a fixed sequence. It then registers a hang listener in
 * non-debug builds and finally chains an uncaught-exception handler. Any other process name gets
 * only App.init and the logger.
 */
package com.dorsazo.litePlayer

import android.os.Looper
import android.os.Process
import androidx.multidex.MultiDexApplication
import ashy.earl.cache.core.CacheManager
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.MagicShellClient
import com.dorsazo.apphang.DebugClient
import com.dorsazo.bindscreen.bind.BindUi
import com.dorsazo.kits.KitsService
import com.dorsazo.litePlayer.app.KeepRunningClient
import com.dorsazo.litePlayer.core.PlayerCore
import com.dorsazo.litePlayer.core.SubtitleManager
import com.dorsazo.litePlayer.debug.DebugOverlay
import com.dorsazo.netcore.NetCore
import com.dorsazo.player.channel.ChannelManager
import com.dorsazo.server.network.MockMsgHandler as ClientRegistry
import com.dorsazo.player.compat.CompatibleManager
import com.dorsazo.player.playback.AppContext
import com.dorsazo.player.playback.CacheReporter
import com.dorsazo.player.core.playback.PlayerService
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.settings.Umeng
import com.dorsazo.sync.SyncSwitchManager

class MApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        App.init(this)

        // config logger
        Logger.setPrinter(Logger.ComposedPrinter(Logger.LogcatPrinter(), Logger.BufferPrinter(1024 * 1024 * 3)))

        // The process name chosen by the system picks the branch; a name matching neither case
        // runs nothing beyond the shared setup above.
        val processName = DeviceUtils.processName()
        when (processName) {
            "com.dorsazo.server" -> {
                ServerBootstrap.init(this, "public", 104129, "1.4.129", null)
                MockMsgHandler.getInstance().start()
            }

            "com.dorsazo.litePlayer.shafa" -> {
                if (Logger.isLoggable("MApp", 6)) {
                    Logger.error("MApp", null, "no xiaomi  channel!!!")
                }
                // AppContext is initialized before any service in this branch starts, with the
                // same version values the server branch passes.
                AppContext.init(this@MApp, "com.dorsazo.litePlayer.shafa", "1.4.129", 104129, false)

                CompatibleManager.addSupportedModel("QUAD-CORE A33 y3")

                val ctx = this@MApp
                MagicShellClient.getInstance().init(ctx)
                Umeng.instance
                CacheManager.getInstance().start()
                CacheReporter.getInstance().refresh()
                ScreenManager.getInstance().start()
                PlayerCore.getInstance().start()
                ChannelManager.getInstance().startServices()
                SyncSwitchManager.getInstance().start()
                DebugOverlay.getInstance().start()
                PlayerService.getInstance().start()
                // ClientRegistry is an import alias of MockMsgHandler, so this starts the same
                // handler class the server branch starts.
                ClientRegistry.getInstance().start()
                KitsService.init()
                //bind Service
                BindUi.instance.start()
                BindUi.instance.setNeutral(false)
                BindUi.instance.setVersionName("1.4.129")
                BindUi.instance.setApplicationId("com.dorsazo.litePlayer.shafa")
                //subtitle service 这里只拉取字幕
                SubtitleManager.instance.init(this@MApp)
                // Runs after the subtitle service and binding UI are configured, as the last
                // service call before the hang and crash hooks.
                NetCore.getNetCore().refreshToken()

                // The hang listener is registered only in non-debug builds; in debug builds a
                // main-thread hang is not turned into a process kill.
                if (!App.isDebug) {
                    // HangDebug
                    DebugClient.getInstance().setListener { stage, thread, context ->
                        onHangDetected(stage, thread, context)
                    }
                }

                KeepRunningClient.getInstance().init(this@MApp)

                // Installed last, after every service has started. It prints the stack trace
                // and then passes the error to the earlier handler.
                val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
                    logUncaughtException(t, e)
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(t, e)
                    } else {
                        // With no earlier handler to defer to, the process is killed right after
                        // the trace is printed.
                        Process.killProcess(Process.myPid())
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Acts only when the stalled thread is the main looper's thread; hangs reported on other
         * threads are ignored. A main-thread hang is logged with its stage and context and the
         * process is killed.
         */
        private fun onHangDetected(jankStage: String, targetThread: Thread, context: Map<*, *>) {
            if (targetThread == Looper.getMainLooper().thread) {
                val msg = "Hang[$jankStage] detected" + ", context: " + context + ", exit process..."
                if (Logger.isLoggable("MApp", 6)) {
                    Logger.error("MApp", null, msg)
                }
                Process.killProcess(Process.myPid())
            }
        }

        /**
         * Only prints the stack trace; ending the process is left to the caller.
         */
        private fun logUncaughtException(t: Thread, e: Throwable) {
            e.printStackTrace()
        }
    }
}
