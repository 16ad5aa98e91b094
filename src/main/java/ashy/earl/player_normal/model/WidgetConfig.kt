package ashy.earl.player_normal.model

/**
 * A widget laid over a screen's sections: type 1 an effect (WidgetLink), 2 a picture list with
 * word lines (PicListWidget), 3 background audio (AudioWidget), 0 one the player doesn't know
 * (no content).
 */
class WidgetConfig(
    @JvmField val id: Long,
    @JvmField val type: Int,
    @JvmField val modifiedTime: Long,
    @JvmField val content: WidgetContent?,
) {
    abstract class WidgetContent

    /** The effect: 1 balloons, 2 falling leaves, 3 stars, 4 snow, 5 confetti. */
    class WidgetLink(@JvmField val effect: Int) : WidgetContent()

    /** mainPics: the main picture by its id, or null; vertical: laid out top to bottom. */
    class PicListWidget(
        @JvmField val pics: List<String>,
        @JvmField val wordlines: List<String>,
        @JvmField val cssUrl: String?,
        @JvmField val mainPics: HashMap<String, String>?,
        @JvmField val vertical: Boolean,
    ) : WidgetContent()

    class AudioWidget(@JvmField val audioUrl: String?) : WidgetContent()
}
