/*
 * Chooses which player implementation to build for a video from its stream flag, stream type, file
 * name and the device model, returning the first match. Stream-type and model-specific cases come
 * first. Everything else falls to two compatibility checks that pick ThumbnailVideoPlayer, or
 * FallbackVideoPlayer otherwise.
 */
package ashy.earl.player_normal.display

import android.os.Build
import android.widget.FrameLayout
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player_normal.model.PlayerConfig
import com.dorsazo.player.compat.CompatibleManager

internal object PlayerFactory {

    fun createPlayer(
        container: FrameLayout,
        webVideo: PlayerConfig.VideoTemplateConfig,
        cache: CacheEntry?,
        thumbnailCache: CacheEntry?,
        listener: BaseVideoPlayer.PlaybackListener
    ): BaseVideoPlayer {
        val model = Build.MODEL
        // The first matching check wins. The camera and HDMI-in players are picked only when
        // the source is a stream; an HDMI-in source on an unlisted model falls through.
        if (webVideo.isStream) {
            if ("hikvision" == webVideo.streamType) {
                return HkCameraPlayer(container, webVideo, cache, listener)
            }

            if ("mstar-hdmi-in" == webVideo.streamType) {
                when {
                    model.contains("3288") -> {
                        return TextureVideoPlayer(container, webVideo, cache, listener)
                    }
                    model == "dorsazo-ms928-01"
                            || model.contains("mstar")
                            || model == "MStar Android TV"
                            || model == "dorsazo-ms358-01"
                        -> return TvInputPlayer(container, webVideo, cache, listener)
                    else -> Unit
                }
            }
        }

        if (Build.MODEL == "KD86D301A1" || Build.MODEL == "KDX") {
            // A null fileName makes the safe call yield null, which is not true, so these models
            // then continue to the later checks.
            if (webVideo.fileName?.contains("d9v") == true) {
                return GlRenderPlayer(container, webVideo, cache, thumbnailCache, listener)
            }
        }

        // Checked for streams and files alike, and before the compatibility checks.
        if ("alpha_left_right" == webVideo.streamType) {
            return WebVideoPlayer(container, webVideo, cache, thumbnailCache, listener)
        }

        // Either compatibility flag alone selects ThumbnailVideoPlayer; FallbackVideoPlayer is
        // built only when both are false.
        return when {
            CompatibleManager.shouldUseTextureForVideo() ||
                    CompatibleManager.supportsMultiVideoPlayback() -> {
                ThumbnailVideoPlayer(
                    container, webVideo, cache, thumbnailCache, listener
                )
            }
            else -> {
                FallbackVideoPlayer(
                    container, webVideo, cache, thumbnailCache, listener
                )
            }
        }
    }
}
