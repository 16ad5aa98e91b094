/*
 * Defines what each device-specific rotator must supply: whether it matches the running device, a
 * text form of its match rule, and how to apply an orientation code. getAll returns fresh
 * instances in a fixed order.
 */
package com.dorsazo.server.screen

import android.os.SystemProperties

abstract class RotationDevice(val deviceName: String) {
    abstract fun matches(): Boolean
    abstract fun describe(): String
    abstract fun rotate(orientation: Int)

    protected fun mapRotation(orientation: Int): Int {
        // Only a persist.sys.screentype value of exactly 1 remaps, and a missing property reads as
        // 0 and passes the code through. When remapping, 1 and 3 swap, 2 and 4 swap, and any other
        // code becomes 0.
        val newScreenFlag = SystemProperties.getInt("persist.sys.screentype", 0)
        if (newScreenFlag != 1) {
            return orientation
        }
        return when (orientation) {
            1 -> 3
            2 -> 4
            3 -> 1
            4 -> 2
            else -> 0
        }
    }

    companion object {
        fun getAll(): List<RotationDevice> {
            return listOf(
                Jk3288Rotation(),
                S905Rotation(),
                S968Rotation(),
                S700Rotation(),
                Rk3399Screen(),
                Tx3188Screen(),
                Tx3288Rotator(),
                Tx3368Rotator(),
                Ms358Screen(),
                ChangHongRotation(),
                BoeScreen(),
                UserSettingRotation(),
                OrientationLogoRotation(),
                Hisi351Rotation(),
            )
        }
    }
}
