/*
 * Rotation handling for one device model: matches() accepts only that exact Build.MODEL. rotate()
 * maps the requested orientation to a target rotation. Then, on the shell executor, it reads the
 * current display rotation and sets the target only when the two differ.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.DisplayClient as RotationManager
import ashy.earl.magicshell.client.ShellExecutor
import com.dorsazo.data.ScreenInfo

class BoeScreen : RotationDevice("BOE") {
    override fun matches(): Boolean {
        return Build.MODEL == "ZL-ZNPQ200-MW9"
    }

    override fun rotate(orientation: Int) {
        // Orientations 1 and 2 both map to rotation 2, and any other value, such as 0 or 3, maps
        // to 0, so only rotations 0 and 2 are ever set.
        val rotateTo = if (orientation == 1 ||
            orientation == 2) 2 else 0
        val ref = RotationManager.getInstance()
        ShellExecutor.execute {
            if (ref.getRotation() == rotateTo) {
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, "ScreenManager~ rotateScreen[${deviceName}]: same orientation:[${ScreenInfo.orientationToString(orientation)}], no need rotate!")
                }
            } else {
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, "ScreenManager~ rotateScreen[${deviceName}] to: ${ScreenInfo.orientationToString(orientation)}")
                }
                ref.setRotation(rotateTo)
            }
        }
    }

    override fun describe(): String {
        return "model.in(ZL-ZNPQ200-MW9)"
    }
}
