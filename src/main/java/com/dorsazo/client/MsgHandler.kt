package com.dorsazo.client

/**
 * Sees each IM chat message before the listeners; returning true consumes it.
 */
fun interface MsgHandler {
    fun handleMsg(from: String, msg: String): Boolean
}
