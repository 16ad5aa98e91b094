package ashy.earl.player2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import ashy.earl.app.App;
import ashy.earl.retry.Logger;

import com.c.a.a.c.h;
import com.c.a.a.e_2;
import com.c.a.a.f_2;
import com.c.a.a.j;
import com.c.a.a.k;
import com.c.a.a.l;
import com.c.a.a.n;
import com.c.a.a.v;
import com.dorsazo.player.compat.CompatibleManager;
import com.dorsazo.player.playback.AudioFocusManager;
import com.dorsazo.prop.DeviceProp;
import com.dorsazo.remoteprop.RemotePropLoader;
import com.dorsazo.screen.ScreenClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Playback backend used by {@link PlayerView}.
 */
public interface Player {

    /**
     * Player events. onPrepared2 fires when the source is ready, onPlayEnd at a non-looping end,
     * and onError2 on failures, including a "pfd:" source that cannot be opened.
     */
    interface PlayListener {
        void onPrepared2(Player player);
        void onPlayEnd(Player player);
        void onError2(Player player, Exception e);
    }

    /**
     * Reports the decoded video size; PlayerView stores it and remeasures itself to keep the
     * video's aspect ratio.
     */
    interface SizeListener {
        void onSizeChanged(Player player, int width, int height);
    }

    void setDataSource2(String path);

    void setLooping(boolean loop);

    void pause();

    void start();

    void stopAndRelease();

    /**
     * audioVideoMode is a bit mask: bit 1 means video and bit 2 means audio, so 3 asks for both.
     * ExoPlayer reads it and MediaPlayerImpl ignores it.
     */
    void prepare(int audioVideoMode, Surface surface, Context context);
    void prepareTexture(int audioVideoMode, Surface surface, SurfaceTexture surfaceTexture, int width, int height, Context context);
    void prepareHolder(int audioVideoMode, Surface surface, SurfaceHolder surfaceHolder, int width, int height, Context context);

    void setPlayListener(PlayListener listener);
    void setSizeListener(SizeListener listener);

    void seekTo(int msec);

    long getDuration();

    long getCurrentPosition();


    void setVolume(float volume);

    class PlayerFactory {
        /**
         * Both constructors are looked up once, in the static block. Any Throwable there leaves
         * the field null, which turns off the matching rule in createWithFallback.
         */
        private static Constructor vlcConstructor = null;
        private static Constructor ijkConstructor = null;
        static {
            try {
                vlcConstructor = Class.forName("ashy.earl.player.widget.VLCMediaPlayer")
                        .getConstructor();
            } catch (Throwable e) {
            }
            try {
                ijkConstructor = Class.forName("com.dorsazo.libijkplayer.IjkPlayer")
                        .getConstructor();
            } catch (Throwable e) {
            }
        }

        /**
         * Same as createWithFallback with the alternate player not preferred, so only rtsp sources
         * can get a reflectively loaded class.
         */
        public static Player create(String dataSource) {
            return createWithFallback(false, dataSource);
        }

        public static Player createWithFallback(boolean preferIjk, String dataSource) {
            if (!TextUtils.isEmpty(dataSource) && dataSource.startsWith("rtsp://") && vlcConstructor != null) {
                try {
                    return (Player) vlcConstructor.newInstance();
                } catch (Throwable e) {}
            }
            if (preferIjk && dataSource != null && !dataSource.startsWith("rtsp://") && ijkConstructor != null) {
                try {
                    return (Player) ijkConstructor.newInstance();
                } catch (Throwable e) {}
            }

            DeviceProp prop = RemotePropLoader.getInstance().getProp();
            if (prop != null) {
                if (prop.propMediaCodecVideoCount > 0) {
                    return new Player.ExoPlayer();
                }
            }

            if (CompatibleManager.isKnownCompatModel()) {
                return new Player.ExoPlayer();
            } else {
                return new MediaPlayerImpl();
            }
        }
    }

    /**
     * Adapter over the f_2 engine created in the constructor. prepare() builds renderers from
     * dataSource and the mode mask, and the state callback turns engine states into PlayListener
     * events, including looping.
     */
    class ExoPlayer implements Player {
        private PlayListener playListener;
        private String dataSource;

        private f_2 player;
        private j audioSource;
        /**
         * Makes onPrepared2 fire only once per prepare(), even if state 4 is reported again;
         * prepare() clears it.
         */
        private boolean prepared;
        private boolean looping;
        /**
         * Only the size callback does anything: it forwards width and height and drops rotation
         * and pixel ratio.
         */
        private n.a_2 videoListener = new n.a_2() {

            @Override
            public void a(int width, int height, int rotationDegrees, float pixelRatio) {
                if (null == sizeListener) {
                    return;
                }
                sizeListener.onSizeChanged(ExoPlayer.this, width, height);
            }

            @Override
            public void a(Surface surface) {

            }

            @Override
            public void a(int droppedFrames, long elapsed) {

            }

            @Override
            public void a(l.a_2 exception) {

            }

            @Override
            public void a(String decoderName, long initializedTimestamp, long initializationDuration) {

            }

            @Override
            public void a(MediaCodec.CryptoException exception) {

            }
        };

        private SizeListener sizeListener;


        private f_2.c_2 playerListener = new f_2.c_2() {

            @Override
            public void a() {

            }

            @Override
            public void a(e_2 error) {

                if (null == playListener) {
                    return;
                }
                // Engine errors go to onError2 unchanged; nothing is retried or released here.
                playListener.onError2(ExoPlayer.this, error);
            }

            @Override
            public void a(boolean playWhenReady, int state) {
                // 5: playback ended
                if (state == 5) {
                    // When looping, the engine gets 0L through the same call that seekTo uses, so
                    // the clip restarts and onPlayEnd is never raised.
                    if (looping) {
                        player.a(0L);
                    } else if (null != playListener) {
                        playListener.onPlayEnd(ExoPlayer.this);
                    }
                }

                // 4: ready to play
                if (state == 4) {
                    // Later ready states, such as after the looping restart above, are ignored
                    // until prepare() resets the flag.
                    if (prepared) {
                        return;
                    }
                    prepared = true;
                    if (null != playListener) {
                        playListener.onPrepared2(ExoPlayer.this);
                    }
                }

            }
        };
        /**
         * Focus-driven volume changes use the same call as setVolume. They are dropped while
         * audioSource is null, as it is before prepare() or in video-only mode.
         */
        private AudioFocusManager.AudioFocusHandler audioListener = new AudioFocusManager.AudioFocusHandler() {
            @Override
            protected void setVolume(float volume) {
                if (null != player && null != audioSource) {
                    player.a(audioSource, 1, Float.valueOf(volume));
                }
            }
        };

        public ExoPlayer() {
            player = f_2.b_2.a(2);
            player.a(playerListener);
        }

        @Override
        public void setDataSource2(String path) {
            Log.v("ExoMediaPlayer", "setDataSource:" + path);
            dataSource = path;
            // The tag is the raw path, including any "pfd:" prefix; MediaPlayerImpl tags only the
            // part after the prefix.
            audioListener.tag = path;

        }

        @Override
        public void prepareTexture(int audioVideoMode, Surface surface, SurfaceTexture surfaceTexture, int width, int height, Context context) {

        }

        @Override
        public void prepareHolder(int audioVideoMode, Surface surface, SurfaceHolder surfaceHolder, int width, int height, Context context) {

        }

        @Override
        public void setLooping(boolean loop) {
            // Only recorded here; looping is carried out in the state callback on state 5.
            looping = loop;
        }

        @Override
        public void pause() {
            Logger.log("DorsazoMediaPlayer", "pause");
            player.a(false);
        }

        @Override
        public void start() {
            Logger.log("DorsazoMediaPlayer", "start");
            // start and pause pass true and false to the same engine call; start also requests
            // audio focus.
            player.a(true);
            audioListener.requestFocus();
        }

        @Override
        public void stopAndRelease() {
            player.a();
            player.b();
            audioListener.abandonFocus();
        }

        @Override
        public void prepare(int audioVideoMode, Surface surface, Context context) {
            // Cleared first so that the next ready state from this prepare reports onPrepared2
            // again.
            prepared = false;

            // Example: mode 1 builds video only, 2 audio only, 3 both, and 0 builds no renderer at
            // all.
            boolean hasVideo = (audioVideoMode & 1) != 0;
            boolean hasAudio = (audioVideoMode & 2) != 0;
            Uri uri;
            com.c.a.a.e.c_2 factory;
            // setDataSource2 must have been called first, because each prefix test dereferences
            // dataSource.
            if (dataSource.startsWith("pfd:")) {

                String _pfd = dataSource.substring(4);

                Log.d("DorsazoMediaPlayer", "setDataSource() pfd : " + _pfd);

                // The descriptor is opened only to check that the name can be opened and is closed
                // right away; the data source built below receives the name as a Uri instead.
                ParcelFileDescriptor checkPfd = ScreenClient.getInstance().openFd(_pfd);
                if (null == checkPfd) {
                    if (null != playListener) {
                        playListener.onError2(this, new IOException("Can't open " + _pfd));
                    }
                    // Returns after reporting the error, before any renderer is built.
                    return;
                }
                try {
                    checkPfd.close();
                } catch (IOException e) {
                }

                uri = Uri.parse(_pfd);
                factory = new LocalPfdDataSource(App.getContext());


            } else if (dataSource.startsWith("assets://")) {
                uri = Uri.parse(dataSource);
                factory = new AssetDataSource(App.getContext());

            } else {

                // Any other string is treated as a plain file path and turned into a file Uri.
                File file = new File(dataSource);
                uri = Uri.fromFile(file);
                factory = new com.c.a.a.e.f();
            }
            com.c.a.a.e.e allocator = new com.c.a.a.e.e(65536);

            int bufferSize = 16 * 1024 * 1024;

            h audioVideoSource = new h(uri, factory, allocator, bufferSize);


            // Only this branch and the audio-and-video branch assign audioSource. The video-only
            // branch leaves its earlier value, which is null on a fresh instance, so setVolume
            // then does nothing.
            if (hasAudio && !hasVideo) {
                audioSource = new j(audioVideoSource, k.a);
                v[] audioRenders = new v[]{audioSource};
                player.a(audioRenders);

            } else if (hasAudio && hasVideo) {
                j audioRender = new j(audioVideoSource, k.a);
                int id = 0;
                // With audio present the video renderer is a VideoRenderer; the video-only branch
                // below builds the base n type instead.
                VideoRenderer videoRender = new VideoRenderer(
                        App.getContext(),
                        audioVideoSource, k.a, 1, 0L,
                        new Handler(), videoListener, id);
                audioSource = audioRender;
                player.a(videoRender, 1, surface);
                player.a(audioRender, videoRender);
            } else if (!hasAudio && hasVideo) {
                int id = 0;
                n videoRenderer = new n(
                        App.getContext(),
                        audioVideoSource, k.a, 1, 0L,
                        new Handler(), videoListener, id);
                player.a(videoRenderer, 1, surface);
                player.a(videoRenderer);
            }
        }

        @Override
        public void setPlayListener(PlayListener listener) {
            playListener = listener;
        }

        @Override
        public void setSizeListener(SizeListener listener) {
            sizeListener = listener;
        }

        @Override
        public void seekTo(int msec) {
            if (null != player)
                player.a(msec);
        }

        @Override
        public long getDuration() {
            if (null == player) {
                return 0;
            }
            return player.c();
        }

        @Override
        public long getCurrentPosition() {
            if (null == player) {
                return 0;
            }
            return player.d();
        }

        @Override
        public void setVolume(float volume) {
            if (null != player && null != audioSource) {
                player.a(audioSource, 1, Float.valueOf(volume));
            }
        }
    }

    /**
     * Adapter over android.media.MediaPlayer. setDataSource2 hands the source over at once,
     * prepare() attaches the surface and prepares asynchronously, and the platform callbacks
     * become PlayListener events. Looping is done by resetting and re-preparing the player on each
     * completion.
     */
    class MediaPlayerImpl implements Player {

        private MediaPlayer mediaPlayer;
        private PlayListener playListener;
        private boolean looping;
        private String dataSource;
        /**
         * Set by stopAndRelease so that callbacks arriving after release are ignored.
         */
        private boolean released;
        private Surface surface;
        private SizeListener sizeListener;

        private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (released)
                    return;
                Log.e("", "zzz- onPrepared");
                // The first prepare reports onPrepared2, and PlayerView then turns looping on.
                // Every re-prepare made by the completion loop starts playback here without
                // notifying the listener again.
                if (looping) {
                    mp.start();
                    volumeListener.requestFocus();
                } else {
                    if (null != playListener) {
                        playListener.onPrepared2(MediaPlayerImpl.this);
                    }
                }
            }
        };
        private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (released)
                    return;
                Log.e("", "zzz- onCompletion");
                Logger.log("player", "onCompletion");
                if (looping) {
                    // reset() returns MediaPlayer to its idle state, so the stored source and
                    // surface must be set again before prepareAsync.
                    mediaPlayer.reset();
                    setDataSource2(dataSource);
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.prepareAsync();
                } else {
                    if (null != playListener) {
                        playListener.onPlayEnd(MediaPlayerImpl.this);
                    }
                }
            }
        };
        private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with onCompletion.
                if (released)
                    return true;
                Log.e("", "zzz- onError");
                if (null != playListener) {
                    playListener.onError2(MediaPlayerImpl.this, new RuntimeException("Error, what:" + what + ", extra:" + extra));
                }
                return true;
            }
        };
        private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.e("", "zzz- onVideoSizeChanged");
                if (null != sizeListener) {
                    sizeListener.onSizeChanged(MediaPlayerImpl.this, width, height);
                }
            }
        };
        private AudioFocusManager.AudioFocusHandler volumeListener = new AudioFocusManager.AudioFocusHandler() {
            @Override
            protected void setVolume(float volume) {
                if (null != mediaPlayer) {
                    mediaPlayer.setVolume(volume, volume);
                }
            }
        };

        public MediaPlayerImpl() {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        }

        @Override
        public void setDataSource2(String path) {
            // Failures from any source form are reported through onError2 rather than thrown, so
            // playListener must be set before this call to receive them.
            dataSource = path;
            try {
                setDataSourceInternal(path);
            } catch (Exception e) {
                if (null != playListener) {
                    playListener.onError2(this, e);
                }
            }
        }

        private void setDataSourceInternal(String path) throws Exception {
            if (path.startsWith("pfd:")) {
                String _pfd = path.substring(4);

                Log.d("DorsazoMediaPlayer", "setDataSource() pfd : " + _pfd);

                ParcelFileDescriptor pfd = ScreenClient.getInstance().openFd(_pfd);
                if (null == pfd) {
                    if (null != playListener) {
                        playListener.onError2(this, new IOException("Can't open " + _pfd));
                    }
                    return;
                }

                try {
                    // MediaPlayer.setDataSource(FileDescriptor) leaves closing the descriptor to
                    // the caller, hence the finally block.
                    mediaPlayer.setDataSource(pfd.getFileDescriptor());
                } finally {
                    pfd.close();
                }
                volumeListener.tag = _pfd;

                return;
            }

            if (path.startsWith("assets://")) {
                Log.d("DorsazoMediaPlayer", "setDataSource() assets : " + path);
                Uri uri = Uri.parse(path);
                String pkgName = uri.getHost();
                String filePath = uri.getPath();
                filePath = filePath.substring(1);
                Context pkgCtx = App.getContext().createPackageContext(pkgName, 0);
                AssetFileDescriptor asset = pkgCtx.getAssets().openFd(filePath);
                try {
                    // The start offset and length are passed because an asset descriptor can cover
                    // a range inside a larger file.
                    mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
                volumeListener.tag = path;
                return;
            }

            Log.d("DorsazoMediaPlayer", "setDataSource() localFilePath : " + path);
            mediaPlayer.setDataSource(path);
            volumeListener.tag = path;
        }

        @Override
        public void setLooping(boolean loop) {
            Log.d("DorsazoMediaPlayer", "zzz- setLooping");
            looping = loop;
        }

        @Override
        public void pause() {
            Log.d("DorsazoMediaPlayer", "zzz- pause");
            mediaPlayer.pause();
        }

        @Override
        public void start() {
            Log.d("DorsazoMediaPlayer", "zzz- start");
            mediaPlayer.start();
            volumeListener.requestFocus();
        }

        @Override
        public void stopAndRelease() {
            Log.d("DorsazoMediaPlayer", "zzz- stopAndRelease");
            // Set before reset and release so that any callback raised meanwhile returns early;
            // looping is cleared as well.
            released = true;
            looping = false;
            surface = null;
            mediaPlayer.reset();
            mediaPlayer.release();
            volumeListener.abandonFocus();
        }

        @Override
        public void prepare(int audioVideoMode, Surface surface, Context context) {

            Log.d("DorsazoMediaPlayer", "zzz- prepare");
            // Kept so the completion loop can reattach the same surface after reset().
            this.surface = surface;
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        }

        @Override
        public void prepareTexture(int audioVideoMode, Surface surface, SurfaceTexture surfaceTexture, int width, int height, Context context) {

        }

        @Override
        public void prepareHolder(int audioVideoMode, Surface surface, SurfaceHolder surfaceHolder, int width, int height, Context context) {

        }

        @Override
        public void setPlayListener(PlayListener listener) {
            playListener = listener;
        }

        @Override
        public void setSizeListener(SizeListener listener) {
            sizeListener = listener;
        }

        @Override
        public void seekTo(int msec) {
            if (null != mediaPlayer) {
                mediaPlayer.seekTo(msec);
            }
        }

        @Override
        public long getDuration() {
            if (null == mediaPlayer) {
                return 0;
            }
            return mediaPlayer.getDuration();
        }

        @Override
        public long getCurrentPosition() {
            if (null == mediaPlayer) {
                return 0;
            }
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public void setVolume(float volume) {
            if (null != mediaPlayer) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }
}
