package com.dorsazo.kits

/**
 * The player's kit services, set up by MApp's player branch. No kit is named, so init sets up
 * nothing.
 */
object KitsService {
    @JvmStatic
    fun init() {
    }
}
