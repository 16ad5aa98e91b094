/*
 * Rotates the screen of one device model by calling a vendor manager's setRotation through
 * reflection. rotate() turns the orientation into a degree string and reads the persisted hardware
 * rotation property. When the two already match it logs and returns early. Otherwise it loads the
 * manager class, builds an instance with the application context and passes it the string. Any
 * failure on that reflective path is caught and only logged as a warning.
 */
package com.dorsazo.server.screen

import android.content.Context
import android.os.Build
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.magicshell.client.SystemPropertiesClient
import com.dorsazo.data.ScreenInfo

class Rk3399Screen : RotationDevice("视美泰3399") {
    override fun matches(): Boolean {
        return Build.MODEL == "rk3399-mid"
    }

    override fun rotate(orientation: Int) {
        // Orientation 2 becomes "270", 3 becomes "180" and 4 becomes "90"; any other value, such
        // as 1, keeps "0".
        var screenProp = "0"
        when (orientation) {
            2 -> screenProp = "270"
            3 -> screenProp = "180"
            4 -> screenProp = "90"
        }

        // The default returned for a missing property never equals any of the four degree strings,
        // so a missing property always leads to a rotation attempt.
        val hwrotation = SystemPropertiesClient.get("persist.sys.hwrotation", "")
        if (hwrotation == screenProp) {
            val msg = "ScreenManager~ rotateScreen[${deviceName}]: same orientation:[${ScreenInfo.orientationToString(orientation)}], no need rotate!"
            if (Logger.isLoggable("screen", 3)) {
                Logger.debug("screen", null, msg)
            }
            return
        } else {
            val msg = "ScreenManager~ rotateScreen[${deviceName}] to: ${ScreenInfo.orientationToString(orientation)}"
            if (Logger.isLoggable("screen", 3)) {
                Logger.debug("screen", null, msg)
            }
        }

        try {
            val managerClass = Class.forName("android.app.smdt.SmdtManager")
            val constructor = managerClass.getConstructor(Context::class.java)
            val smdtManager = constructor.newInstance(App.context)

            val serMethod = managerClass.getDeclaredMethod("setRotation", String::class.java)
            serMethod.invoke(smdtManager, screenProp)
        } catch (e: Throwable) {
            if (Logger.isLoggable("screen", 5)) {
                Logger.warn("screen", e, "ScreenManager~ rotateScreen[smt3399] failed: ")
            }
        }
    }

    override fun describe(): String {
        return "model.in(rk3399-mid)"
    }
}
