/*
 * Rotates one exact model by storing a rotation digit in persist.sys.rotate and rebooting so it
 * takes effect. The current value is read on the caller's thread and compared as text. When it
 * differs, the write and the reboot run in a shell-executor task; otherwise only a debug message
 * is logged.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.PowerClient as Reboot
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import com.dorsazo.data.ScreenInfo

class S968Rotation : RotationDevice("s968") {

    override fun matches(): Boolean {
        return when (Build.MODEL) {
            "st-968-p301-01" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "model.in(st-968-p301-01)"
    }

    override fun rotate(orientation: Int) {
        // Values are kept as strings so they compare directly with the property text. Orientation
        // 2 maps to 3, and other codes map to 0 like orientation 1.
        val rotation = when (orientation) {
            1 -> "0"
            2 -> "3"
            3 -> "2"
            4 -> "1"
            else -> "0"
        }
        val rotationValue = SystemProps.get("persist.sys.rotate")
        if (rotationValue != rotation) {
            val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, message)
            }
            Dispatcher.execute {
                // The property is written before rebooting so the device restarts with the new
                // value.
                SystemProps.getInstance().set("persist.sys.rotate", rotation)
                Reboot.getInstance().reboot(false, "rotate-screen", true)
                // Only reached when the reboot did not happen
                val failMessage = "ScreenManager~ reboot device for $deviceName by rotate screen failed!"
                if (Logger.isLoggable("screen", 6)) {
                    Logger.e("screen", null, failMessage)
                }
            }
        } else {
            val message = "ScreenManager~ rotateScreen[$deviceName]: same orientation:[" +
                    "${ScreenInfo.orientationToString(orientation)}], no need rotate!"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, message)
            }
        }
    }
}
