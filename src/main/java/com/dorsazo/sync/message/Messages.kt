package com.dorsazo.sync.message

import com.dorsazo.player.server2.ClientMessageHandler
import com.dorsazo.server.json.defaultJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

object Messages {
    /**
     * Writes and reads the body of one sync message type as JSON through its serializer.
     */
    class MessageListener<T>(private val serializer: KSerializer<T>) : ClientMessageHandler<T> {
        override fun decode(text: String): T = Json.defaultJson().decodeFromString(serializer, text)

        override fun encode(msg: T): String = Json.defaultJson().encodeToString(serializer, msg)
    }
}
