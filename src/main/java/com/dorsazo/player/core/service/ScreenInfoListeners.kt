package com.dorsazo.player.core.service

/** The listeners of the screen info that pages see (LocalResources' init script). */
object ScreenInfoListeners {
    interface Listener
}
