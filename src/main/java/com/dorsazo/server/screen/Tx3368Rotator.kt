/*
 * Rotates the screen on one exact board model by writing an integer degree value to a
 * hardware-rotation property and requesting a reboot. The property read, the comparison and the
 * write all run inside one `ShellExecutor` task. The reboot is queued as a second task from inside
 * the first. This class runs no periodic display check and does no dual-screen property handling.
 */
package com.dorsazo.server.screen

import android.os.Build
import android.util.Log
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.PowerClient
import ashy.earl.magicshell.client.ShellExecutor
import ashy.earl.magicshell.client.SystemPropertiesClient
import com.dorsazo.data.ScreenInfo

class Tx3368Rotator : RotationDevice("Tx3368") {
    override fun matches(): Boolean {
        return Build.MODEL == "st-tx3368box-01"
    }

    override fun describe(): String {
        return "model == st-tx3368box-01"
    }

    override fun rotate(orientation: Int) {
        val rotation: Int
        // `mapRotation` codes 4, 3 and 2 become 90, 180 and 270; any other code becomes 0.
        when (mapRotation(orientation)) {
            4 -> {
                rotation = 90
            }
            3 -> {
                rotation = 180
            }
            2 -> {
                rotation = 270
            }
            else -> {
                rotation = 0
            }
        }
        val systemProperties = SystemPropertiesClient.getInstance()
        ShellExecutor.execute {
            // The integer is compared as text, so for example 270 is compared against the property
            // value "270".
            if (SystemPropertiesClient.get("persist.sys.hwrotation") != rotation.toString()) {
                systemProperties.set("persist.sys.hwrotation", rotation.toString())
                val msg = "ScreenManager~ rotateScreen[${deviceName}] to: ${ScreenInfo.orientationToString(orientation)}"
                if (Logger.isLoggable("screen", Log.DEBUG)) {
                    Logger.debug("screen", null, msg)
                }
                // The reboot is queued only after the write and the log line have finished in this
                // task.
                ShellExecutor.execute {
                    PowerClient.getInstance().reboot(false, "rotate-screen", true)
                    // This is logged only if the reboot call returns.
                    val failMsg = "ScreenManager~ reboot device for $deviceName by rotate screen failed!"
                    if (Logger.isLoggable("screen", Log.ERROR)) {
                        Logger.error("screen", null, failMsg)
                    }
                }
            } else {
                val msg = "ScreenManager~ rotateScreen[${deviceName}]: same orientation:[${ScreenInfo.orientationToString(orientation)}], no need rotate!"
                if (Logger.isLoggable("screen", Log.DEBUG)) {
                    Logger.debug("screen", null, msg)
                }
            }
        }
    }
}
