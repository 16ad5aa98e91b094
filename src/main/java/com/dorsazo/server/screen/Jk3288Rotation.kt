/*
 * Rotates any device whose model string contains a fixed substring, storing the target rotation in
 * persist.sys.hwrotation and on the display client. The orientation is mapped on the caller's
 * thread. The compare-and-write runs in a shell-executor task, so the change lands after rotate
 * returns.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.DisplayClient as Display
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import com.dorsazo.data.ScreenInfo

class Jk3288Rotation : RotationDevice("Jk3288") {

    override fun matches(): Boolean {
        return Build.MODEL.contains("dorsazo-jk3288")
    }

    override fun describe(): String {
        return "model.contains(dorsazo-jk3288)"
    }

    override fun rotate(orientation: Int) {
        // Orientations 1 to 4 map to 0, 3, 2 and 1, so 2 gives 3. Other codes give 0, the same as
        // orientation 1.
        val rotation = when (orientation) {
            1 -> 0
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        }
        val display = Display.getInstance()
        val sysProps = SystemProps.getInstance()
        Dispatcher.execute {
            val oldRotationValue = SystemProps.get("persist.sys.hwrotation")
            val oldRotation = display.rotation
            // Both values are rewritten if either differs, which brings a property that has
            // drifted from the live display back in line.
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
