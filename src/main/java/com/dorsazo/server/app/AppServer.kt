package com.dorsazo.server.app

import org.json.JSONObject

/**
 * The server's side of the apps on the screen: the IM control commands that the screen's own
 * handler leaves to them, and the content set the screen plays.
 */
class AppServer private constructor() {
    @Volatile
    var csId = ""
        private set

    fun updateCsId(csId: String) {
        this.csId = csId
    }

    /** Whether the command in info (from target) was consumed; no app command is taken here, so it goes on to the IM listeners. */
    fun handle(target: String, info: JSONObject): Boolean = false

    companion object {
        private val SELF by lazy { AppServer() }

        @JvmStatic
        fun instance(): AppServer? = SELF
    }
}
