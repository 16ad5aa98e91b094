/*
 * Rotates the screen on matching boards by writing a hardware-rotation system property and then
 * requesting a reboot, and keeps a repeating check on the live display rotation. `rotate` turns
 * the requested orientation into a degree string, cancels any earlier check, starts a new check
 * chain and writes only when the property differs. The property writes and the reboot run on
 * `ShellExecutor`. `pendingTask` is the state shared by the two methods: each check stores its
 * next scheduled run there, so the cancel in `rotate` stops the previous chain.
 */
package com.dorsazo.server.screen

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.task.ScheduledTask
import ashy.earl.magicshell.client.PowerClient
import ashy.earl.magicshell.client.MagicShellClient as ShellClient
import ashy.earl.magicshell.client.ShellExecutor
import ashy.earl.magicshell.client.SystemPropertiesClient
import com.dorsazo.data.ScreenInfo
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.ui.RotateActivity

class Tx3288Rotator : RotationDevice("彤兴3288") {
    private val windowManager: WindowManager =
            App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Handle of the next scheduled check; it is replaced on every check, so it always points at
     * the latest run of the chain.
     */
    private var pendingTask: ScheduledTask? = null

    override fun matches(): Boolean {
        val model = Build.MODEL
        // Prefix match, so any model string that begins with "st-tx3288-" is accepted.
        return model.startsWith("st-tx3288-")
    }

    override fun describe(): String {
        return "model.startsWith(st-tx3288-)"
    }


    override fun rotate(orientation: Int) {
        val rotation: String
        // `mapRotation` codes 4, 3 and 2 become "90", "180" and "270"; every other code, 1
        // included, becomes "0". For example, code 3 gives "180".
        when (mapRotation(orientation)) {
            4 -> {
                rotation = "90"
            }
            3 -> {
                rotation = "180"
            }
            2 -> {
                rotation = "270"
            }
            else -> {
                rotation = "0"
            }
        }
        ShellClient.getInstance().connect()
        // Stops the chain started by an earlier call, so that chain does not keep checking against
        // an old orientation.
        pendingTask?.cancel()
        // The first check runs right here on the caller's thread, before the property comparison,
        // and it runs whether or not a write follows.
        pendingCheckRotation(orientation)
        if (SystemPropertiesClient.get("persist.sf.hwrotation", "") != rotation) {
            val msg = "ScreenManager~ rotateScreen[${deviceName}] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", Log.DEBUG)) {
                Logger.debug("screen", null, msg)
            }
            val properties = SystemPropertiesClient.getInstance()
            ShellExecutor.execute {
                properties.set("persist.sf.hwrotation", rotation)
                // This uses the raw orientation, not the mapped code: 2 and 4 set portrait to
                // "true", 1 and 3 set it to "false", and any other value leaves it unchanged.
                if (SystemPropertiesClient.getBoolean("persist.sys.bothscreen", false)) {
                    when (orientation) {
                        2 -> {
                            properties.set("persist.sys.both.portrait", "true")
                        }
                        3 -> {
                            properties.set("persist.sys.both.portrait", "false")
                        }
                        4 -> {
                            properties.set("persist.sys.both.portrait", "true")
                        }
                        1 -> {
                            properties.set("persist.sys.both.portrait", "false")
                        }
                    }
                }
                // The reboot is requested only after every property write above has been issued.
                PowerClient.getInstance().reboot(false, "rotate-screen", true)
                // This is reached only if the reboot call returns, so returning is logged as a
                // failure.
                val failMsg = "ScreenManager~ reboot device for $deviceName by rotate screen failed!"
                if (Logger.isLoggable("screen", Log.ERROR)) {
                    Logger.error("screen", null, failMsg)
                }
            }

        } else {
            // Nothing is written and there is no reboot, but the check chain started above keeps
            // running.
            val msg = "ScreenManager~ rotateScreen[${deviceName}]: same orientation:[${ScreenInfo.orientationToString(orientation)}], no need rotate!"
            if (Logger.isLoggable("screen", Log.DEBUG)) {
                Logger.debug("screen", null, msg)
            }
        }
    }
    /**
     * Runs one check and then schedules itself again with the same orientation. Any rotation other
     * than `ROTATION_0` counts as a mismatch, whatever orientation was requested.
     */
    private fun pendingCheckRotation(orientation: Int) {
        val curOrientation = windowManager.defaultDisplay.orientation
        if (curOrientation != Surface.ROTATION_0) {
            val msg = "ScreenManager~ rotateScreen[${deviceName}]: orientation not match[${ScreenInfo.orientationToString(orientation)}], try to fix it!"
            if (Logger.isLoggable("screen", Log.ERROR)) {
                Logger.error("screen", null, msg)
            }
            try {
                // If the package is not installed, `getPackageInfo` throws
                // `NameNotFoundException`. The catch below handles it and the chain still
                // reschedules.
                val versionCode = App.context.packageManager.getPackageInfo("com.dorsazo.player", 0).versionCode
                // Newer players handle the orientation themselves; stop checking
                if (versionCode >= 30057600) return
                // The activity is started first, and then the shell message that kills the player
                // is sent.
                RotateActivity.start(orientation)
                MockMsgHandler.getInstance().handleMockMsg("fix-player-orientation",
                    "shell:busybox1.11 killall com.dorsazo.player")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // The check repeats every 10000 ms until `rotate` cancels it or the version return above
        // ends the chain.
        pendingTask = App.mainLoop.postTaskDelayed(KotlinClosure1(::pendingCheckRotation, orientation), 10000)
    }
}
