/*
 * Provides one lazily built lenient Json instance and JsonObject/JsonArray accessors. The
 * accessors return a default or null for missing keys or unparseable primitive values.
 */
package com.dorsazo.server.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Unknown keys are ignored and lenient syntax is accepted; with coerceInputValues, invalid values
 * for properties that have defaults fall back to those defaults.
 */
private val json by lazy {
    Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
}

fun Json.Default.defaultJson() = json

/**
 * jsonPrimitive throws for an object or array value, so these scalar getters cover absent keys,
 * JSON null and unparseable content. A quoted "7" still reads as 7, and "abc" gives the default.
 */
fun JsonObject.getInt(key:String, default:Int = 0) : Int{
    val f = get(key)
    val s = if (f != null) f.jsonPrimitive else null
    return if (s != null) s.intOrNull ?: default else default
}

fun JsonObject.getLong(key:String, default:Long = 0) : Long{
    val f = get(key)
    val s = if (f != null) f.jsonPrimitive else null
    return if (s != null) s.longOrNull ?: default else default
}

fun JsonObject.getLongOrNull(key:String) : Long? {
    val f = get(key)
    val s = if (f != null) f.jsonPrimitive else null
    return if (s != null) s.longOrNull else null
}

fun JsonObject.getString(key:String, default:String = "") : String {
    val f = get(key)
    val s = if (f != null) f.jsonPrimitive else null
    return if (s != null) s.contentOrNull ?: default else default
}

/**
 * Null when the key is missing or holds a non-object element.
 */
fun JsonObject.getObject(key:String) : JsonObject? {
    return get(key) as? JsonObject
}

fun JsonObject.getArray(key:String) : JsonArray? {
    return get(key) as? JsonArray
}

/**
 * Null for an out-of-range index or a non-object element.
 */
fun JsonArray.getObjectAt(i:Int) : JsonObject? {
    return getOrNull(i) as? JsonObject
}
