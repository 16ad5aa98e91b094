package com.dorsazo.server.json

import java.util.concurrent.Executor

/** Runs every command directly on the calling thread. */
class DirectExecutor private constructor() : Executor {
    /**
     * The command runs synchronously, so any exception it throws reaches the caller of execute.
     */
    override fun execute(command: Runnable) {
        command.run()
    }

    companion object {
        @JvmStatic
        val instance: DirectExecutor = DirectExecutor()
    }
}
