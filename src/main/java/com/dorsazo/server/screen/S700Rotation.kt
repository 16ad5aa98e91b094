/*
 * Rotates one exact model by writing persist.sf.default_rotation and persist.demo.hdmirotation,
 * then rebooting so they take effect. Both properties are read and compared on the caller's
 * thread. The writes and the reboot run in a shell-executor task. When both values already match,
 * nothing is written and only a debug message is logged.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.PowerClient as Reboot
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import com.dorsazo.data.ScreenInfo

class S700Rotation : RotationDevice("S700") {

    override fun matches(): Boolean {
        return when (Build.MODEL) {
            "st-S700-01" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "model.in(st-S700-01)"
    }

    override fun rotate(orientation: Int) {
        val oldDefaultRotation = SystemProps.get("persist.sf.default_rotation")
        val oldHdmiRotation = SystemProps.get("persist.demo.hdmirotation")
        // Each orientation yields a numeric default rotation paired with an HDMI text value.
        // Orientation 4 gives 0 with portrait, and other codes fall back to orientation 1's pair
        // of 1 and landscape.
        val (defaultRotation, hdmiRotation) = when (orientation) {
            1 -> 1 to "landscape"
            2 -> 2 to "reviseportrait"
            3 -> 3 to "reviselandscape"
            4 -> 0 to "portrait"
            else -> 1 to "landscape"
        }

        // A difference in either property triggers a rewrite of both and a reboot.
        if (oldHdmiRotation != hdmiRotation || oldDefaultRotation != defaultRotation.toString()) {
            val sysProps = SystemProps.getInstance()
            val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, message)
            }
            Dispatcher.execute {
                // The writes come before the reboot call so the new values are already stored when
                // the device restarts.
                sysProps.set("persist.sf.default_rotation", defaultRotation.toString())
                sysProps.set("persist.demo.hdmirotation", hdmiRotation)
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
