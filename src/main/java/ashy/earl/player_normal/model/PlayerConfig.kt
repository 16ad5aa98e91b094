package ashy.earl.player_normal.model

/**
 * One section (snap) of a timeline as the backend gives it: its player style (styleType 1 a web
 * template, TemplateConfig; 2 a video template, VideoTemplateConfig; 0 other, no style), the
 * schedule and content it belongs to (with the etags and content type its cache state is reported
 * under) and how it plays. duration is in seconds.
 */
class PlayerConfig(
    @JvmField val styleType: Int,
    @JvmField val playerStyle: PlayerStyle?,
    @JvmField val scheId: Long,
    @JvmField val scheEtag: String?,
    @JvmField val csType: String?,
    @JvmField val csId: Long,
    @JvmField val etag: String?,
    @JvmField val modifiedTime: Long,
    @JvmField val bigTplSnap: String?,
    @JvmField val thumbUrl: String?,
    @JvmField val duration: Float,
    @JvmField val cachePolicy: Int,
    @JvmField val currSector: String?,
    @JvmField val playOrder: Int,
    @JvmField val minPlayTimes: Int,
    @JvmField val name: String?,
    @JvmField val touchable: Boolean,
    /** 1 touch, 2 android_notify, 3 call_service, 4 led_control, 0 none. */
    @JvmField val interactEvent: Int,
    @JvmField val intervalTime: Long,
    @JvmField val partnerAttrs: String?,
    /** The text of the costdown environment's JSON object, or null. */
    @JvmField val costdownEnv: String?,
    @JvmField val costdownSourceUrl: String?,
    /** The signature flag of the snapshot (bigTplSnap): 1 is a normal one. */
    @JvmField val snapOssFlag: Int,
    /** 1 single, 2 and 3 the two dual-screen kinds. */
    @JvmField val dualType: Int,
) {
    /** The page a web or video template shows, as the template names it. */
    val pageUrl: String? get() = (playerStyle as? TemplateConfig)?.dynamicUrl

    /** The address the template's page and resources are cached from (its etag is the cache key). */
    val cacheUrl: String? get() = (playerStyle as? TemplateConfig)?.cacheUrl

    /** A template with a cache address plays from the cache. */
    fun isCacheable() = !cacheUrl.isNullOrEmpty()

    /** A page with no cache address plays straight from the network. */
    fun isOffline() = !isCacheable()

    /** An interactive page (touch, notify, call service, LED control) talks to the network. */
    fun isNetworkRequired() = interactEvent != 0

    abstract class PlayerStyle

    /** A web template: its pages and its size (0x0 when unknown). */
    open class TemplateConfig(
        @JvmField val templateId: Long,
        @JvmField val prodId: Long,
        @JvmField val dynamicUrl: String?,
        @JvmField val staticUrl: String?,
        @JvmField val cacheUrl: String?,
        @JvmField val width: Int,
        @JvmField val height: Int,
        @JvmField val picFlag3d: Int,
        @JvmField val originPic: String?,
    ) : PlayerStyle()

    /**
     * A template with a video area at offsetX, offsetY of videoWidth x videoHeight: a file
     * (videoUrl, its md5) or a camera stream (isStream, streamHost "host:port/channel", user,
     * password, deviceId, manufacturerIp).
     */
    class VideoTemplateConfig(
        templateId: Long, prodId: Long, dynamicUrl: String?, staticUrl: String?, cacheUrl: String?,
        width: Int, height: Int, picFlag3d: Int, originPic: String?,
        @JvmField val offsetX: Int,
        @JvmField val offsetY: Int,
        @JvmField val videoWidth: Int,
        @JvmField val videoHeight: Int,
        @JvmField val videoUrl: String?,
        @JvmField val thumbnailUrl: String?,
        @JvmField val fullScreen: Boolean,
        @JvmField val isStream: Boolean,
        @JvmField val fileName: String?,
        @JvmField val streamHost: String?,
        @JvmField val user: String?,
        @JvmField val password: String?,
        @JvmField val deviceId: String?,
        @JvmField val streamType: String?,
        @JvmField val manufacturerIp: String?,
        @JvmField val md5: String?,
    ) : TemplateConfig(templateId, prodId, dynamicUrl, staticUrl, cacheUrl, width, height, picFlag3d, originPic)
}
