package com.dorsazo.server.client

import android.content.Context
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import com.dorsazo.server.json.defaultJson
import ashy.earl.common.json.JsonCodec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

/**
 * The persistent key-value store of a process: plain strings, or values written as JSON through a
 * Type made by typeOf.
 */
class SettingsStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("settings-" + DeviceUtils.processName(), Context.MODE_PRIVATE)

    /** How the values of a key are written and read. */
    class Type<T> internal constructor(internal val serializer: KSerializer<T>)

    fun <T> typeOf(serializer: KSerializer<T>) = Type(serializer)

    /** Values that codec writes, kept as the text of its JSON object. */
    fun <T> typeOf(codec: JsonCodec<T>) = Type(object : KSerializer<T> {
        override val descriptor = PrimitiveSerialDescriptor("JsonCodec", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(codec.toJson(value).toString())
        override fun deserialize(decoder: Decoder): T = codec.fromJson(JSONObject(decoder.decodeString()))
    })

    operator fun get(key: String): String? = prefs.getString(key, null)

    /** The value, or null when the key is absent or no longer reads as type. */
    fun <T> get(key: String, type: Type<T>): T? {
        val text = get(key) ?: return null
        return try {
            Json.defaultJson().decodeFromString(type.serializer, text)
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    /** Writes value (null removes the key), then runs callback. */
    @JvmOverloads
    fun put(key: String, value: String?, callback: Runnable? = null) {
        prefs.edit().putString(key, value).commit()
        callback?.run()
    }

    @JvmOverloads
    fun <T> put(key: String, type: Type<T>, value: T?, callback: Runnable? = null) =
        put(key, value?.let { Json.defaultJson().encodeToString(type.serializer, it) }, callback)

    fun remove(vararg keys: String) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    companion object {
        private val store by lazy { SettingsStore(App.context) }

        @JvmStatic
        fun getInstance() = store
    }
}
