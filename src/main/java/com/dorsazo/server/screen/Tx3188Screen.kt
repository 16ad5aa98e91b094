/*
 * Rotates the screen of one device model by writing the persisted hardware rotation property and
 * then rebooting. rotate() maps the orientation to a degree string and compares it with the
 * current property value, logging only when they are equal. Otherwise the property write and the
 * reboot run together in one shell executor task. The new rotation therefore takes effect only
 * after the device restarts, and an error is logged if the reboot call returns.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.PowerClient
import ashy.earl.magicshell.client.ShellExecutor
import ashy.earl.magicshell.client.SystemPropertiesClient
import com.dorsazo.data.ScreenInfo

class Tx3188Screen : RotationDevice("彤兴3188") {
    override fun matches(): Boolean {
        return Build.MODEL == "st-tx3188-01"
    }

    override fun rotate(orientation: Int) {
        // Orientation 2 gives "270", 3 gives "180" and 4 gives "90"; every other value keeps "0".
        var screenProp = "0"
        when (orientation) {
            2 -> screenProp = "270"
            3 -> screenProp = "180"
            4 -> screenProp = "90"
        }

        val hwrotation = SystemPropertiesClient.get("persist.sys.hwrotation", "")
        // Comparing against the stored property avoids an unneeded reboot when the requested
        // rotation is already set.
        if (hwrotation == screenProp) {
            val msg = "ScreenManager~ rotateScreen[${deviceName}]: same orientation:[${ScreenInfo.orientationToString(orientation)}], no need rotate!"
            if (Logger.isLoggable("screen", 3)) {
                Logger.debug("screen", null, msg)
            }
        } else {
            val msg = "ScreenManager~ rotateScreen[${deviceName}] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", 3)) {
                Logger.debug("screen", null, msg)
            }
            val properties = SystemPropertiesClient.getInstance()
            ShellExecutor.execute {
                // The property is written before the reboot; because it is a persist. property,
                // the value survives into the next boot, where it is applied.
                properties.set("persist.sys.hwrotation", screenProp)
                PowerClient.getInstance().reboot(false, "rotate-screen", true)
                // Only reached when the reboot did not take place
                val failMsg = "ScreenManager~ reboot device for ${deviceName} by rotate screen failed!"
                if (Logger.isLoggable("screen", 6)) {
                    Logger.error("screen", null, failMsg)
                }
            }
        }
    }

    override fun describe(): String {
        return "model.in(st-tx3188-01)"
    }
}
