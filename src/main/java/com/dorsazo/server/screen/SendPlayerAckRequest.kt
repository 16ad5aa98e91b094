/*
 * Acknowledges a player command. call posts the screen key, the command name and a fixed ack value
 * of 9 to send_player_ack_cmd. It returns true whenever the call returns, without reading the
 * response.
 */
package com.dorsazo.server.screen

import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser as ResultParser

internal class SendPlayerAckRequest(
    private val screenKey: String,
    private val cmd: String
) : ApiCall<Boolean>("send_player_ack_cmd") {

    override fun doExecute(engine: NetCore): Boolean {
        return call(engine)
    }

    fun call(engine: NetCore): Boolean {
        val params = "{\"screen_key\":\"$screenKey\", \"cmd\":\"$cmd\", \"ack\":9}"
        return engine.callApi("GC", "/geo/api_digital_signage/json", "send_player_ack_cmd", params, ResultParser { parseAck(it) })
    }

    private fun parseAck(s: String): Boolean {
        return true
    }
}
