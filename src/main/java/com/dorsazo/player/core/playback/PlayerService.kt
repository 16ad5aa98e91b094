package com.dorsazo.player.core.playback

import ashy.earl.app.Module

/**
 * The player process's playback module that MApp's player branch starts. It has nothing to wait for
 * and is inited at once.
 */
class PlayerService private constructor() : Module() {
    override fun onInit() = markInited()

    companion object {
        private val SELF by lazy { PlayerService() }

        @JvmStatic
        fun getInstance() = SELF
    }
}
