package com.dorsazo.server.screen

/**
 * Handed to ServerBootstrap.init by the process that records the screen, if any.
 */
interface RecordController {
    fun maybeStartRecord(reason: String)
}
