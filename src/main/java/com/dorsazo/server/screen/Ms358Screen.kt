/*
 * Rotates the screen of one device model by switching the display client's display mode. matches()
 * selects the device by its exact model string. rotate() maps the orientation to a mode and, on
 * the shell executor, compares it with the current mode. It sets the new mode only when the two
 * differ and logs a debug line in either case.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.DisplayClient
import ashy.earl.magicshell.client.ShellExecutor
import com.dorsazo.data.ScreenInfo

class Ms358Screen : RotationDevice("358设备") {
    override fun matches(): Boolean {
        return Build.MODEL == "dorsazo-ms358-01"
    }

    override fun rotate(orientation: Int) {
        // Orientations 3 and 4 map to display mode 2; every other value, including 2, maps to mode
        // 0.
        val screenProp = when (orientation) {
            3,
            4,
            -> 2
            else -> 0
        }
        val display = DisplayClient.getInstance()

        // Both the read of the current mode and the write run inside one executor task, so the
        // comparison and the change happen together.
        ShellExecutor.execute {
            if (display.getDisplayMode() == screenProp) {
                val msg = "ScreenManager~ rotateScreen[${deviceName}]: same orientation:[${ScreenInfo.orientationToString(orientation)}], no need rotate!"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.debug("screen", null, msg)
                }
            } else {
                val msg = "ScreenManager~ rotateScreen[${deviceName}] to: ${ScreenInfo.orientationToString(orientation)}"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.debug("screen", null, msg)
                }
                display.setDisplayMode(screenProp)
            }
        }
    }

    override fun describe(): String {
        return "model.in(dorsazo-ms358-01)"
    }
}
