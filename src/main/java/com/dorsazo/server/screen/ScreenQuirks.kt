package com.dorsazo.server.screen

import java.io.File

/**
 * What the device's system image says about its screen: a file
 * /system/media/instwallconfig-<rotate|norotate>-<method> (the config the player's
 * CompatibleManager reads too) that says "norotate" disables rotation.
 */
object ScreenQuirks {
    @Volatile
    private var rotateDisabled = false

    @JvmStatic
    fun refresh() {
        val config = File("/system/media").list()?.firstOrNull {
            it.startsWith("instwallconfig") && it.split("-").size == 3
        }
        rotateDisabled = config?.split("-")?.get(1) == "norotate"
    }

    @JvmStatic
    fun rotateDisabled() = rotateDisabled
}
