package com.dorsazo.bindscreen.banner

/**
 * Whether this brand's board shows its picture upside down (the subtitle then goes to the other edge).
 */
object BrandUtils {
    @JvmField
    val upSideDown = false
}
