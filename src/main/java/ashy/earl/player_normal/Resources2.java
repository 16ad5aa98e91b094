/*
 * Groups resource ids from R under named holders, so callers pick strings and raw shader sources
 * by kind.
 */
package ashy.earl.player_normal;

/** The section player's resources by kind: hint texts and the video renderer's shader sources. */
public final class Resources2 {
    private Resources2() {
    }

    public static final class StringRes {
        public static final int rtsp_error = R.string.rtsp_error;
        public static final int hk_camera_error2 = R.string.hk_camera_error2;
        public static final int stream_url_null = R.string.stream_url_null;
        public static final int stream_cant_play = R.string.stream_cant_play;
    }

    public static final class ShaderSources {
        /**
         * These are raw resource ids, not shader text; the sources must be read from the raw
         * resources before use.
         */
        public static final int vertex_default = R.raw.vertex_default;
        public static final int fragment_default = R.raw.fragment_default;
        public static final int fragment_alpha = R.raw.fragment_alpha;
    }
}
