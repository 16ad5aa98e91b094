/*
 * Rotates three matched models, either by setting the display client's rotation or by sending a
 * rotation broadcast intent, depending on the build. The companion detects an older setup on one
 * model. It scans system app folders for archives whose names contain server, reads the package
 * version of a matching one, and treats versions below 1.4.10 as a device that cannot rotate.
 * resetRotation uses that result to broadcast rotation 0 only on such devices.
 */
package com.dorsazo.server.screen

import android.content.Intent
import android.os.Build
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.ShellExecutor as Dispatcher
import ashy.earl.magicshell.client.DisplayClient as Display
import com.dorsazo.data.ScreenInfo
import com.dorsazo.network.Version
import java.io.File

class S905Rotation : RotationDevice("S905") {

    companion object OldDeviceHelper {
        /**
         * This is lazy so the folder scan and archive parsing happen at most once per process, on
         * first use.
         */
        private val isOldNonRotateDevice: Boolean by lazy { OldDeviceCheck.isOldNonRotateDevice() }

        fun isOldNonRotate(): Boolean {
            // The model is checked first, so other models never trigger the scan.
            if (Build.MODEL == "p212"
                && isOldNonRotateDevice
            ) {
                return true
            }
            return false
        }

        fun resetRotation() {
            if (!isOldNonRotate()) {
                return
            }
            val intent = Intent()
            intent.action = "com.android.rotationScreen.show"
            intent.putExtra("rotation", 0)
            App.context.sendBroadcast(intent)
        }
    }

    private object OldDeviceCheck {
        fun isOldNonRotateDevice(): Boolean {
            val privAppDir = File("/system/priv-app")
            val appDir = File("/system/app")
            val privServers = privAppDir.listFiles { file, name -> isPrivServer(file, name) }
            val servers = appDir.listFiles { file, name -> isAppServer(file, name) }
            // With no candidate archive in either folder, the device is not treated as old.
            if (privServers.isNullOrEmpty() && servers.isNullOrEmpty()) {
                return false
            }
            val packageManager = App.context.packageManager
            // The first priv-app archive whose package is com.dorsazo.server decides the result.
            // An archive that cannot be read, or that has no package info or version name, throws
            // and is skipped.
            privServers.forEach { file ->
                try {
                    val packageInfo = packageManager.getPackageArchiveInfo(file.absolutePath, 0)!!
                    if (packageInfo.packageName == "com.dorsazo.server") {
                        val versionName = packageInfo.versionName!!
                        val currentVersion = Version(versionName)
                        val standardVersion = Version("1.4.10")
                        // Only a version strictly below 1.4.10 counts as old; an equal version
                        // does not.
                        return currentVersion.compareTo(standardVersion) < 0
                    }
                } catch (ex: Throwable) {
                    // Unreadable archive, try the next one
                }
            }
            return false
        }

        private fun isPrivServer(file: File, name: String): Boolean {
            return name.contains("server")
        }

        private fun isAppServer(file: File, name: String): Boolean {
            return name.contains("server")
        }
    }

    override fun matches(): Boolean {
        return when (Build.MODEL) {
            "p212" -> true
            "st-p212-01" -> true
            "st-s912-01" -> true
            else -> false
        }
    }

    override fun describe(): String {
        return "model.in(p212, st-p212-01, st-s912-01)"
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
        // Only one incremental build of one model sets the display directly, inside a
        // shell-executor task. Every other match sends the broadcast on the caller's thread.
        if (Build.VERSION.INCREMENTAL == "3.2.2" && Build.MODEL == "p212") {
            val display = Display.getInstance()
            Dispatcher.execute {
                display.rotation = rotation
                val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, message)
                }
            }
        } else {
            val intent = Intent()
            intent.action = "com.android.rotationScreen.show"
            intent.putExtra("rotation", rotation)
            App.context.sendBroadcast(intent)
            val message = "ScreenManager~ rotateScreen[$deviceName] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, message)
            }
        }
    }
}
