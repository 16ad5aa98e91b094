package com.dorsazo.server.screen

import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser

/**
 * Tells the server the bind state ("bind" or "unbind") the screen now has.
 */
internal class ScreenBindRequest(
    private val screenKey: String,
    private val status: String
) : ApiCall<Boolean>("screen_bind") {
    override fun doExecute(engine: NetCore): Boolean =
        engine.callApi("GC", "/geo/api_digital_signage/json", "screen_bind",
            "{\"screen_key\":\"$screenKey\", \"status\":\"$status\"}", ResponseParser { true })
}
