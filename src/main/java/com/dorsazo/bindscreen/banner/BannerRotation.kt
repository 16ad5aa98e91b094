package com.dorsazo.bindscreen.banner

/**
 * Whether this build keeps its pictures in one orientation whatever the screen's orientation.
 */
object BannerRotation {
    @JvmField
    val fixedOrientation = false
}
