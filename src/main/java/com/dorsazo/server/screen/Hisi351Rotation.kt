/*
 * Rotates two matched chip devices by setting the display client's rotation directly on the
 * caller's thread, with no stored property and no check of the current value.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.DisplayClient as Display
import com.dorsazo.data.ScreenInfo

class Hisi351Rotation : RotationDevice("Hisi351") {

    override fun matches(): Boolean {
        return when {
            Build.DEVICE == "Hi3751V351" -> true
            Build.DEVICE == "Hi3751V350" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "device in(Hi3751V351, Hi3751V350)"
    }

    override fun rotate(orientation: Int) {
        val display = Display.getInstance()
        val rotation = mapRotation(orientation)
        // The orientation first passes through mapRotation, so with persist.sys.screentype set to
        // 1, orientation 1 becomes 3 and then rotation 2.
        display.rotation = when (rotation) {
            1 -> 0
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        }
        val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
        if (Logger.isLoggable("screen", 3)) {
            Logger.d("screen", null, message)
        }
    }
}
