/*
 * Rotates one exact model by writing the user_rotation setting through the settings provider
 * rather than a system property, with no reboot. Reading, comparing and writing all run in a
 * shell-executor task, so rotate returns before the setting changes.
 */
package com.dorsazo.server.screen

import android.os.Build
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.SettingsProvider as UserSettings
import com.dorsazo.data.ScreenInfo

class UserSettingRotation : RotationDevice("诺瓦") {

    override fun matches(): Boolean {
        return when (Build.MODEL) {
            "nt7256x" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "model.in(nt7256x)"
    }

    override fun rotate(orientation: Int) {
        // Orientations 1 to 4 map to 0, 3, 2 and 1. Other codes give 0.
        val rotation = when (orientation) {
            1 -> 0
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        }
        val sysProps = UserSettings.getInstance()
        Dispatcher.execute {
            // A missing or non-numeric value reads as 0, so orientation 1 (rotation 0) is then
            // treated as already applied and nothing is written.
            val oldRotationValue = sysProps.get(1, "user_rotation")?.toIntOrNull() ?: 0
            if (oldRotationValue != rotation) {
                val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, message)
                }
                sysProps.put(1, "user_rotation", rotation.toString())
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
