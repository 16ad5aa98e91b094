package com.dorsazo.bindscreen.config

/**
 * Whether the device turns the display itself for a portrait screen (else the player turns its
 * content).
 */
object RotationConfig {
    @JvmField
    val supportPhysicalRotation = false
}
