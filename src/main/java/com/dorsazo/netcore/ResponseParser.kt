package com.dorsazo.netcore

import com.dorsazo.server.json.defaultJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/** Turns the text of an API reply into the call's result. */
fun interface ResponseParser<T> {
    fun parse(response: String): T

    /** Reads the reply as a kotlinx JsonObject. */
    abstract class JsonParser<T> : ResponseParser<T> {
        override fun parse(response: String): T =
            parse(Json.defaultJson().parseToJsonElement(response).jsonObject)

        protected abstract fun parse(json: JsonObject): T
    }

    /** Reads the reply as an org.json JSONObject. */
    abstract class JsonResultParser<T> : ResponseParser<T> {
        override fun parse(response: String): T = parse(JSONObject(response))

        protected abstract fun parse(json: JSONObject): T
    }
}
