package com.dorsazo.client

/**
 * IM state (1 idle .. 8 no network, see ImClient.stateToString) and the chat messages no MsgHandler consumed.
 */
interface ImListener {
    fun onStateChanged(state: Int)

    fun onNewMsg(from: String, msg: String)
}
