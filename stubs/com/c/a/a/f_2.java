// Stand-in for ExoPlayer 1.x (served by no registry), under the obfuscated names Player.ExoPlayer calls.
package com.c.a.a;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * The player (f_2), its factory (b_2.a) and listener (c_2), playing the renderers' source through
 * android.media.MediaPlayer. States as ExoPlayer's: 4 ready, 5 ended.
 */
public class f_2 {
    public static class b_2 {
        public static f_2 a(int rendererCount) {
            return new f_2();
        }
    }

    public interface c_2 {
        void a();

        void a(e_2 error);

        void a(boolean playWhenReady, int state);
    }

    private final List<c_2> listeners = new ArrayList<>();
    private MediaPlayer player;
    private n video;
    private Surface surface;
    private float volume = 1f;
    private boolean playWhenReady;
    private boolean ready;

    /** addListener */
    public void a(c_2 listener) {
        listeners.add(listener);
    }

    /** prepare: opens the renderers' source; ready (4) once it can play. */
    public void a(v... renderers) {
        release();
        player = new MediaPlayer();
        for (v r : renderers) if (r instanceof n) video = (n) r;
        player.setOnPreparedListener(mp -> {
            ready = true;
            if (playWhenReady) mp.start();
            // Only ready (4) and ended (5) are reported; ExoPlayer also reports preparing (2) and
            // buffering (3).
            notifyState(4);
        });
        player.setOnCompletionListener(mp -> notifyState(5));
        player.setOnVideoSizeChangedListener((mp, w, h) -> {
            if (video != null && video.listener != null) video.listener.a(w, h, 0, 1f);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new e_2("MediaPlayer error " + what + "/" + extra, null));
            return true;
        });
        try {
            AssetFileDescriptor fd = renderers[0].source.dataSource.open(renderers[0].source.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            if (surface != null) player.setSurface(surface);
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            fail(new e_2(e.getMessage(), e));
        }
    }

    /** sendMessage: message 1 is the video renderer's surface or the audio renderer's volume. */
    public void a(v renderer, int what, Object msg) {
        if (what != 1) return;
        if (renderer instanceof n) {
            surface = (Surface) msg;
            if (player != null) player.setSurface(surface);
        } else {
            volume = (Float) msg;
            if (player != null) player.setVolume(volume, volume);
        }
    }

    /** setPlayWhenReady */
    public void a(boolean play) {
        playWhenReady = play;
        for (c_2 l : listeners) l.a();
        if (player == null || !ready) return;
        if (play) player.start();
        else player.pause();
    }

    /** seekTo */
    public void a(long positionMs) {
        // A seek before ready is dropped here, unlike ExoPlayer, which keeps the position for
        // playback.
        if (player != null && ready) player.seekTo((int) positionMs);
    }

    /** stop */
    public void a() {
        // No state change is reported, unlike ExoPlayer, which tells listeners it is idle (1).
        if (player != null && ready) player.stop();
        ready = false;
    }

    /** release */
    public void b() {
        release();
    }

    /** getDuration */
    public long c() {
        // Gives 0 when not ready, where ExoPlayer gives its unknown-time value, -1.
        return player != null && ready ? player.getDuration() : 0;
    }

    /** getCurrentPosition */
    public long d() {
        return player != null && ready ? player.getCurrentPosition() : 0;
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        ready = false;
    }

    private void notifyState(int state) {
        for (c_2 l : listeners) l.a(playWhenReady, state);
    }

    private void fail(e_2 error) {
        for (c_2 l : listeners) l.a(error);
    }
}
