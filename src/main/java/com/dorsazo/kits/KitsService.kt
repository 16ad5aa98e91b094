package com.dorsazo.kits

/**
 * The player's kit services, set up by MApp's player branch. The code names no kit, so there is
 * nothing to set up yet.
 */
object KitsService {
    @JvmStatic
    fun init() {
    }
}
