package com.dorsazo.server.screen

// Creates the lazily initialized ScreenManager instance
internal object ScreenManagerFactory : () -> ScreenManager {
    fun create(): ScreenManager {
        return ScreenManager()
    }

    /**
     * Each call builds a new ScreenManager, so it is meant to be invoked once, as a lazy
     * initializer.
     */
    override fun invoke() = create()
}
