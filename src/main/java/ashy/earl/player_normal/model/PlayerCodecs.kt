/*
 * Turns a ScheduleContainer and everything inside it into a JSONObject and back, with one codec
 * per model class. The codecs nest: SCHEDULE_CONTAINER calls SCHEDULE, WIDGET and PLAYER_CONFIG,
 * and these call TIME_RANGE and PLAYER_STYLE. Each codec pairs a reader, which pulls fields with
 * the str, list and obj helpers, with a writer that chains put calls onto a fresh object. Where a
 * class has subtypes, the reader picks the subtype by which key the writer left (video, effect,
 * audioUrl).
 */
package ashy.earl.player_normal.model

import ashy.earl.common.json.JsonCodec
import ashy.earl.common.json.JsonUtils
import ashy.earl.player_normal.model.PlayerConfig.TemplateConfig
import ashy.earl.player_normal.model.PlayerConfig.VideoTemplateConfig
import ashy.earl.player_normal.model.Schedule.TimeRange
import ashy.earl.player_normal.model.WidgetConfig.AudioWidget
import ashy.earl.player_normal.model.WidgetConfig.PicListWidget
import ashy.earl.player_normal.model.WidgetConfig.WidgetLink
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored form of a play task (kept under "litePlayer_play_task"): each model class written to
 * a JSON object and read back as it was. A null value is left out and reads back as null; a list leaves
 * out its null items (a timeline whose ranges didn't read).
 */
object PlayerCodecs {
    /**
     * The reader runs with the incoming object as receiver, so a missing required key comes out as
     * the JSONException from its get call.
     */
    private fun <T> codec(read: JSONObject.() -> T, write: JSONObject.(T) -> Unit) = object : JsonCodec<T> {
        override fun fromJson(json: JSONObject): T = json.read()
        override fun toJson(value: T): JSONObject = JSONObject().apply { write(value) }
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so either reads as a
     * Kotlin null without reaching getString.
     */
    private fun JSONObject.str(name: String): String? = if (isNull(name)) null else getString(name)
    private fun <T> JSONObject.list(name: String, codec: JsonCodec<T>) = JsonUtils.parseList(optJSONArray(name), codec)
    /**
     * An absent key gives null, so a list the writer left out comes back as null and does not go
     * through JsonUtils.parseList.
     */
    private fun <T> JSONObject.listOrNull(name: String, codec: JsonCodec<T>) = if (has(name)) list(name, codec) else null
    private fun <T> JSONObject.obj(name: String, codec: JsonCodec<T>) = JsonUtils.parse(optJSONObject(name), codec)
    /**
     * Putting null removes the key in org.json, so a null value is simply absent from the output.
     */
    private fun <T> JSONObject.put(name: String, value: T?, codec: JsonCodec<T>) = put(name, value?.let(codec::toJson))
    /**
     * Null items are dropped before mapping, so a list of 5 with 2 nulls is written as 3 objects
     * and reads back shorter.
     */
    private fun <T> JSONObject.put(name: String, list: Collection<T?>?, codec: JsonCodec<T>) =
        put(name, list?.let { JSONArray(it.filterNotNull().map(codec::toJson)) })

    /**
     * All three keys are required on read, because getLong and getBoolean throw when one is
     * missing.
     */
    private val TIME_RANGE = codec({ TimeRange(getLong("start"), getLong("end"), getBoolean("repeat")) }) {
        put("start", it.start).put("end", it.end).put("repeat", it.repeat)
    }

    private fun JSONObject.putTemplate(t: TemplateConfig) = put("templateId", t.templateId).put("prodId", t.prodId)
        .put("dynamicUrl", t.dynamicUrl).put("staticUrl", t.staticUrl).put("cacheUrl", t.cacheUrl)
        .put("width", t.width).put("height", t.height).put("picFlag3d", t.picFlag3d).put("originPic", t.originPic)

    /**
     * Only a VideoTemplateConfig writes video=true, and optBoolean gives false for an absent key,
     * so every other object becomes a plain TemplateConfig built from the nine base keys.
     */
    private val PLAYER_STYLE = codec<PlayerConfig.PlayerStyle>({
        if (optBoolean("video")) VideoTemplateConfig(getLong("templateId"), getLong("prodId"), str("dynamicUrl"),
            str("staticUrl"), str("cacheUrl"), getInt("width"), getInt("height"), getInt("picFlag3d"), str("originPic"),
            getInt("offsetX"), getInt("offsetY"), getInt("videoWidth"), getInt("videoHeight"), str("videoUrl"),
            str("thumbnailUrl"), getBoolean("fullScreen"), getBoolean("isStream"), str("fileName"), str("streamHost"),
            str("user"), str("password"), str("deviceId"), str("streamType"), str("manufacturerIp"), str("md5"))
        else TemplateConfig(getLong("templateId"), getLong("prodId"), str("dynamicUrl"), str("staticUrl"),
            str("cacheUrl"), getInt("width"), getInt("height"), getInt("picFlag3d"), str("originPic"))
    }) {
        // The cast throws for any PlayerStyle that is not a TemplateConfig, so only template
        // styles may be written; the base fields are written for both kinds.
        putTemplate(it as TemplateConfig)
        // The video subclass adds its flag and sixteen more keys; the reader then requires the int
        // and boolean ones among them.
        if (it is VideoTemplateConfig) put("video", true).put("offsetX", it.offsetX).put("offsetY", it.offsetY)
            .put("videoWidth", it.videoWidth).put("videoHeight", it.videoHeight).put("videoUrl", it.videoUrl)
            .put("thumbnailUrl", it.thumbnailUrl).put("fullScreen", it.fullScreen).put("isStream", it.isStream)
            .put("fileName", it.fileName).put("streamHost", it.streamHost).put("user", it.user)
            .put("password", it.password).put("deviceId", it.deviceId).put("streamType", it.streamType)
            .put("manufacturerIp", it.manufacturerIp).put("md5", it.md5)
    }

    private val PLAYER_CONFIG = codec({
        // duration crosses JSON as a double and is narrowed back. For example, 0.1f widens to
        // 0.10000000149011612, and toFloat turns that back into exactly 0.1f.
        PlayerConfig(getInt("styleType"), obj("playerStyle", PLAYER_STYLE), getLong("scheId"), str("scheEtag"),
            str("csType"), getLong("csId"), str("etag"), getLong("modifiedTime"), str("bigTplSnap"), str("thumbUrl"),
            getDouble("duration").toFloat(), getInt("cachePolicy"), str("currSector"), getInt("playOrder"),
            getInt("minPlayTimes"), str("name"), getBoolean("touchable"), getInt("interactEvent"),
            getLong("intervalTime"), str("partnerAttrs"), str("costdownEnv"), str("costdownSourceUrl"),
            getInt("snapOssFlag"), getInt("dualType"))
    }) {
        // A null playerStyle leaves the key out, through the codec overload of put.
        put("styleType", it.styleType).put("playerStyle", it.playerStyle, PLAYER_STYLE).put("scheId", it.scheId)
            .put("scheEtag", it.scheEtag).put("csType", it.csType).put("csId", it.csId).put("etag", it.etag)
            .put("modifiedTime", it.modifiedTime).put("bigTplSnap", it.bigTplSnap).put("thumbUrl", it.thumbUrl)
            .put("duration", it.duration.toDouble()).put("cachePolicy", it.cachePolicy)
            .put("currSector", it.currSector).put("playOrder", it.playOrder).put("minPlayTimes", it.minPlayTimes)
            .put("name", it.name).put("touchable", it.touchable).put("interactEvent", it.interactEvent)
            .put("intervalTime", it.intervalTime).put("partnerAttrs", it.partnerAttrs)
            .put("costdownEnv", it.costdownEnv).put("costdownSourceUrl", it.costdownSourceUrl)
            .put("snapOssFlag", it.snapOssFlag).put("dualType", it.dualType)
    }

    private val SCHEDULE = codec({
        // snaps and timeRanges use listOrNull, so a schedule written with a null list reads back
        // with null, matching its nullable fields.
        Schedule(getInt("type"), getLong("scheId"), getBoolean("keepTimeline"), listOrNull("snaps", PLAYER_CONFIG),
            listOrNull("timeRanges", TIME_RANGE), obj("timeValid", TIME_RANGE))
    }) {
        put("type", it.type).put("scheId", it.scheId).put("keepTimeline", it.keepTimeline)
            .put("snaps", it.snaps, PLAYER_CONFIG).put("timeRanges", it.timeRanges, TIME_RANGE)
            .put("timeValid", it.timeValid, TIME_RANGE)
    }

    /**
     * Content has no type field to go on, so the subclass is chosen by key: effect is tested
     * first, then audioUrl, and a picture list is the fallback.
     */
    private val WIDGET = codec({
        val content = optJSONObject("content")
        WidgetConfig(getLong("id"), getInt("type"), getLong("modifiedTime"), content?.run {
            when {
                has("effect") -> WidgetLink(getInt("effect"))
                // has is also true for an explicit JSON null. Because the writer stores a null url
                // as JSONObject.NULL, this still reads as an AudioWidget and never falls through
                // to the picture list, where getBoolean("vertical") would throw.
                has("audioUrl") -> AudioWidget(str("audioUrl"))
                else -> PicListWidget(JsonUtils.toStringList(optJSONArray("pics")),
                    JsonUtils.toStringList(optJSONArray("wordlines")), str("cssUrl"),
                    optJSONObject("mainPics")?.let { m -> m.keys().asSequence().associateWithTo(HashMap()) { m.getString(it) } },
                    getBoolean("vertical"))
            }
        })
    }) {
        // A content of any other subclass, like a null content, writes no content key and reads
        // back as null.
        val content = when (val c = it.content) {
            is WidgetLink -> JSONObject().put("effect", c.effect)
            is AudioWidget -> JSONObject().put("audioUrl", c.audioUrl ?: JSONObject.NULL)
            is PicListWidget -> JSONObject().put("pics", JSONArray(c.pics)).put("wordlines", JSONArray(c.wordlines))
                .put("cssUrl", c.cssUrl).put("mainPics", c.mainPics?.let { m -> JSONObject(m as Map<*, *>) })
                .put("vertical", c.vertical)
            else -> null
        }
        put("id", it.id).put("type", it.type).put("modifiedTime", it.modifiedTime).put("content", content)
    }

    /**
     * This is the only public codec. schedules, widgets and preCacheSnaps are read with list, not
     * listOrNull, so a missing key is left to JsonUtils.parseList; null schedules are dropped on
     * write.
     */
    @JvmField
    val SCHEDULE_CONTAINER: JsonCodec<ScheduleContainer> = codec({
        ScheduleContainer(getLong("lastVersion"), list("schedules", SCHEDULE), list("widgets", WIDGET),
            list("preCacheSnaps", PLAYER_CONFIG))
    }) {
        put("lastVersion", it.lastVersion).put("schedules", it.schedules, SCHEDULE)
            .put("widgets", it.widgets, WIDGET).put("preCacheSnaps", it.preCacheSnaps, PLAYER_CONFIG)
    }
}
