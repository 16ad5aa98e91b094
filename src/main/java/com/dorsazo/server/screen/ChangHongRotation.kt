/*
 * Rotates one exact device model by storing the target rotation in the persist.sys.hwrotation
 * property and on the display client. The orientation is translated on the caller's thread.
 * Reading and writing the current values run later in a shell-executor task, so rotate returns
 * before the change applies.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.DisplayClient as Display
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import com.dorsazo.data.ScreenInfo

class ChangHongRotation : RotationDevice("ChangHong") {

    override fun matches(): Boolean {
        return when (Build.MODEL) {
            "ZLP86Ni" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "model.in(ZLP86Ni)"
    }

    override fun rotate(orientation: Int) {
        // Orientation codes 1 to 4 map to rotations 3, 0, 1 and 2, so orientation 2 gives 0. Any
        // other code also falls back to 0.
        val rotation = when (orientation) {
            1 -> 3
            2 -> 0
            3 -> 1
            4 -> 2
            else -> 0
        }
        val display = Display.getInstance()
        val sysProps = SystemProps.getInstance()
        Dispatcher.execute {
            val oldRotationValue = SystemProps.get("persist.sys.hwrotation")
            val oldRotation = display.rotation
            // The property is compared as text, so any value other than the exact decimal digits
            // triggers a rewrite. A mismatch in either value rewrites both.
            if (oldRotationValue != rotation.toString() || oldRotation != rotation) {
                sysProps.set("persist.sys.hwrotation", rotation.toString())
                display.rotation = rotation
                val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, message)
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
}
