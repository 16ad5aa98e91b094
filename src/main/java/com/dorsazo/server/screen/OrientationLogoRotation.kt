/*
 * Handles orientation on three chip devices by storing an orientation name in
 * persist.sys.screenorientation and rebooting so the system applies it. Before any comparison, a
 * shell command shows the logo image for the chosen name, so the logo changes even when no reboot
 * follows. The property is read on the caller's thread. Setting it and rebooting run in a
 * shell-executor task.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.PowerClient as Reboot
import ashy.earl.magicshell.client.Shell
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import com.dorsazo.data.ScreenInfo

class OrientationLogoRotation : RotationDevice("海思") {

    override fun matches(): Boolean {
        // This is checked first so those builds never match, whatever their device string.
        if (Build.VERSION.INCREMENTAL.startsWith("eng.dev.builder")) {
            return false
        }
        return when {
            Build.DEVICE == "Hi3751V551" -> true
            Build.DEVICE == "Hi3751V811" -> true
            Build.DEVICE == "Hi3751V560" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "device == Hi3751V551 | Hi3751V811 | Hi3751V560"
    }

    override fun rotate(orientation: Int) {
        val rotation = mapRotation(orientation)
        // Names follow the mapRotation result, so with persist.sys.screentype at 1, orientation 1
        // yields rotation 3 and the name seascape. Any other value yields landscape.
        val orientationName = when (rotation) {
            1 -> "landscape"
            2 -> "upsideDown"
            3 -> "seascape"
            4 -> "portrait"
            else -> "landscape"
        }
        Shell.exec("sample_pdm 2 /system/etc/orientation/${orientationName}_logo.jpg")
        // A missing property reads as landscape. So when persist.sys.screentype is not 1,
        // orientation 1 on a device without the property skips the reboot.
        val currentOrientation = SystemProps.get("persist.sys.screenorientation", "landscape")
        if (currentOrientation != orientationName) {
            val sysProps = SystemProps.getInstance()
            val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, message)
            }
            Dispatcher.execute {
                sysProps.set("persist.sys.screenorientation", orientationName)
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
