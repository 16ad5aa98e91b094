/*
 * A TextureView that owns one Player at a time and creates and prepares it only once it has both a
 * data source (from play or preloadSource) and an available surface texture. Whichever of the two
 * arrives last triggers openSource. When the texture is destroyed, the view saves the playback
 * position and releases the player and surface, and the next prepare seeks back to that position.
 * It measures itself to the video's aspect ratio, or takes the given space when fullscreen. With
 * softRotate it swaps the measured axes and turns itself 90 degrees.
 */
package ashy.earl.player2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import ashy.earl.retry.Logger;

import ashy.earl.app.App;

public class PlayerView extends TextureView {
    private String dataSource;
    /**
     * autoStart comes from play() or start(), and preload from preloadSource(); onPrepared2 reads
     * both to decide whether to start playback.
     */
    private boolean autoStart;
    private boolean preload;
    private boolean surfaceReady;
    private boolean looping;
    private boolean prepared;

    private Surface surface;

    private int videoWidth;
    private int videoHeight;
    /**
     * Position taken when the texture is destroyed. It is restored by a seek after the next
     * prepare and cleared only when autoStart starts playback.
     */
    private long savedPosition;

    private Boolean fullscreenHint;
    private boolean fullscreen = false;
    private boolean preferIjkPlayer;
    private boolean softRotate;

    private Player.PlayListener playListener;
    private Player player;


    private SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.e("zht", "zzz- surfaceTextureCreated");
            surfaceReady = true;
            openSource();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.e("zht", "zzz- surfaceSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.e("zht", "zzz- surfaceTextureDestroyed");
            surfaceReady = false;
            if (player != null) {
                // Read before release(), because release() drops the player reference.
                savedPosition = player.getCurrentPosition();
            }
            release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
    private Player.SizeListener sizeListener = new Player.SizeListener() {
        @Override
        public void onSizeChanged(Player player, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    };
    private Player.PlayListener playerListener = new Player.PlayListener() {
        @Override
        public void onPrepared2(Player player) {
            prepared = true;
            if (playListener != null) {
                playListener.onPrepared2(player);
            }
            // Looping is turned on for every player here, so the looping argument of play() and
            // preloadSource() only chooses the prepare mode in openSource.
            player.setLooping(true);
            if (savedPosition > 0) {
                player.seekTo((int) savedPosition);
            }
            // Example: after preloadSource() the player is prepared but not started, and a later
            // start() call starts it because prepared is true.
            if (autoStart) {
                savedPosition = 0;
                player.start();
            } else if (!preload) {
                player.start();
            }
        }

        @Override
        public void onPlayEnd(Player player) {
            Log.d("View", "onPlayEnd");
            if (playListener != null) {
                playListener.onPlayEnd(player);
            }
        }

        @Override
        public void onError2(Player player, Exception e) {
            Log.e("View", "onError", e);
            if (playListener != null) {
                playListener.onError2(player, e);
            }
        }
    };

    public PlayerView(Context context) {
        super(context);
        initListeners();
    }

    private void initListeners() {
        setSurfaceTextureListener(surfaceListener);
    }

    public void setSoftRotate(boolean softRotate) {
        if (this.softRotate == softRotate)
            return;
        this.softRotate = softRotate;
        requestLayout();
    }

    public void enableIjkPlayer() {
        preferIjkPlayer = true;
    }

    public void setOnPlayListener(Player.PlayListener l) {
        playListener = l;
    }

    public void setFullscreen(boolean fullscreen, boolean animate) {
        this.fullscreen = fullscreen;
        this.fullscreenHint = animate;
        requestLayout();
    }

    /**
     * If the surface isn't ready yet, openSource returns at once and onSurfaceTextureAvailable
     * opens the source later.
     */
    public void play(String dataSource, boolean looping) {
        this.dataSource = dataSource;
        this.looping = looping;
        autoStart = true;
        openSource();
    }

    public void preloadSource(String dataSource, boolean looping) {
        this.dataSource = dataSource;
        this.looping = looping;
        preload = true;
        openSource();
    }

    /**
     * Before preparation completes this only sets autoStart, and onPrepared2 then starts playback.
     */
    public void start() {
        autoStart = true;
        if (prepared) {
            player.start();
        }
    }

    /**
     * Each successful call replaces any current player and surface. It returns early until both
     * the surface and a data source exist.
     */
    private void openSource() {
        if (!surfaceReady || dataSource == null) {
            return;
        }
        release();
        player = Player.PlayerFactory.createWithFallback(preferIjkPlayer, dataSource);
        player.setSizeListener(sizeListener);
        player.setPlayListener(playerListener);
        player.setDataSource2(dataSource);
        if (null != surface) {
            surface.release();
            surface = null;
        }
        // A new Surface wraps the current texture. Looping sources are prepared with mode 1 (video
        // only, no audio renderer) and others with mode 3. Both Player implementations leave
        // prepareTexture empty, so prepare is the call that sets up playback.
        surface = new Surface(this.getSurfaceTexture());
        // mode 1: video only, 3: video and audio
        player.prepare(looping ? 1 : 3,
                surface, App.getContext());
        player.prepareTexture(looping ? 1 : 3,
                surface, getSurfaceTexture(), this.getWidth(), this.getHeight(), App.getContext());
    }

    public Player getPlayer() {
        return player;
    }


    /**
     * Can be called repeatedly: each step checks for null, and prepared is cleared so start()
     * won't reach a released player.
     */
    public void release() {
        prepared = false;
        if (player != null) {
            player.stopAndRelease();
            player = null;
        }
        if (null != surface) {
            surface.release();
            surface = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullscreen) {
            if (softRotate) {
                // The XOR swap exchanges the two measure specs, so the view measures with its axes
                // swapped before rotateLayout turns it to fit the original box.
                widthMeasureSpec ^= heightMeasureSpec;
                heightMeasureSpec ^= widthMeasureSpec;
                widthMeasureSpec ^= heightMeasureSpec;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                rotateLayout();
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                resetLayout();
            }
        } else if (videoWidth == 0 || videoHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);

            int widthSpec, heightSpec;
            float videoAspectRatio = (float) videoWidth / videoHeight;
            if (softRotate) {
                // The same XOR swap on the sizes makes the fit below use the rotated box.
                width ^= height;
                height ^= width;
                width ^= height;
            }
            // Example: a 1920x1080 video (ratio 1.778) in a 1280x720 box takes this branch and
            // yields 1280 by 1280/1.778 = 720.
            if (videoAspectRatio >= (float) width / (float) height) {
                // video is more wider than component, adjust video to component width
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightSpec = MeasureSpec.makeMeasureSpec((int) (width / videoAspectRatio),
                        MeasureSpec.EXACTLY);
            } else {
                // video is more high than component, adjust video to component height
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                // Example: a 1080x1920 video (ratio 0.5625) in a 1280x720 box takes this branch
                // and yields width 720*0.5625 = 405 by height 720.
                widthSpec = MeasureSpec.makeMeasureSpec((int) (height * videoAspectRatio),
                        MeasureSpec.EXACTLY);
            }
            Logger.logFormat("player", "%s~ onMeasure, %dx%d mFullscreen:%b -> %dx%d", "video",
                    videoWidth, videoHeight, fullscreen, width, height);
            setMeasuredDimension(widthSpec, heightSpec);
            if (softRotate) {
                rotateLayout();
            } else {
                resetLayout();
            }
        }
    }

    /**
     * Rotates 90 degrees about (height/2, width/2) and shifts both axes by (height-width)/2 so the
     * rotated view lands in the swapped box. Example: measured 720x1280 gives pivot (640, 360) and
     * an offset of 280.
     */
    private void rotateLayout() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setPivotX(height / 2);
        setPivotY(width / 2);
        setRotation(90);
        float offset = (height - width) / 2;
        setTranslationX(offset);
        setTranslationY(offset);
    }

    /**
     * Undoes rotateLayout: centre pivot, no rotation and no translation.
     */
    private void resetLayout() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setPivotX(width / 2);
        setPivotY(height / 2);
        setRotation(0);
        setTranslationX(0);
        setTranslationY(0);
    }
}
