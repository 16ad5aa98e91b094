/*
 * A GL-rendered video view. VideoRender supplies a Surface; on the main loop the view creates a
 * Player on it for the current source. When the renderer reports the first frame, the player is
 * paused, set to loop, and either resumed or held. A player is created only once both a surface
 * and a source exist, so startPlayer is called from the surface callback and from both open
 * methods. When the texture is destroyed, the position is saved and restored by a seek at the next
 * first frame. onMeasure fits the view to half the video width's aspect ratio, optionally swapping
 * axes and rotating 90 degrees.
 */
package ashy.earl.player_normal.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import ashy.earl.app.App;
import ashy.earl.retry.Logger;
import ashy.earl.task.ScheduledTask;
import ashy.earl.player2.Player;

public class CachedVideoView extends RenderHost {

private Player player;

private VideoRender renderer;

/**
 * Saved when the texture is destroyed and sought to at the next first frame; it is zeroed only on
 * the startOnFirstFrame path.
 */
private long seekPosition;

private boolean fullscreen = false;
private Boolean horizontalHint;
private int videoWidth;
private int videoHeight;
private boolean softRotate;

private String dataSource;
private boolean highQuality;

private boolean holdAtFirstFrame;
private boolean startOnFirstFrame;

/**
 * Becomes true when the renderer's surface is delivered on the main loop, and false when the
 * texture is destroyed.
 */
private boolean surfaceReady;
private boolean pausedAtFirstFrame;

private Surface surface;

private Player.PlayListener playListener;

public CachedVideoView(final Context context) {
    super(context);
    setupRenderer();
}

@Override
public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
    // The position is read before release nulls the player. release also frees the Surface, so
    // playback waits for a new one from the renderer.
    surfaceReady = false;
    if (player != null) {
        seekPosition = player.getCurrentPosition();
    }
    release();
    return super.onSurfaceTextureDestroyed(surface);
}

private void setupRenderer() {
    renderer = new VideoRender();
    // Both renderer callbacks post their work to the main loop, so field updates and player calls
    // happen there rather than on the calling thread.
    renderer.setSurfaceCallback(surface -> prepareSurface(surface));
    renderer.setFirstFrameListener(() -> App.getMainLoop().postTask(new ScheduledTask() {
        @Override
        public Object run() {
            onFirstFrame();
            return null;
        }
    }));
    // GLES 2 with RGBA 8-8-8-8, a 16-bit depth buffer and no stencil. The context is kept across
    // pause, and the view is not opaque.
    setEGLContextClientVersion(2);
    setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    setPreserveEGLContextOnPause(true);
    setOpaque(false);
    setRenderer(renderer);
}

private void prepareSurface(final Surface surface) {
    App.getMainLoop().postTask(new ScheduledTask() {
        @Override
        public Object run() {
            Log.d("ddd", "surfacePrepared() called");
            surfaceReady = true;
            CachedVideoView.this.surface = surface;
            // Starting here covers an open call that arrived before the surface existed.
            startPlayer();
            return null;
        }
    });
}

private void onFirstFrame() {
    final Player player = this.player;
    if (player == null) {
        return;
    }
    // Pauses so the frame stays visible. The outside listener gets onPrepared2 here, at the first
    // frame, while the internal listener's onPrepared2 only starts playback.
    player.pause();
    Log.d("alpha", "pause at first frame");
    pausedAtFirstFrame = true;
    player.setLooping(true);
    if (playListener != null) {
        playListener.onPrepared2(player);
    }
    if (seekPosition > 0) {
        // Restores the position saved on texture destruction; the cast to int truncates positions
        // beyond Integer.MAX_VALUE.
        player.seekTo((int) seekPosition);
    }
    // If startOnFirstFrame is set, the saved position is cleared and playback resumes. If only
    // holdAtFirstFrame is set, playback stays paused until play(); with neither flag set, it
    // resumes.
    if (startOnFirstFrame) {
        seekPosition = 0;
        player.start();
    } else if (holdAtFirstFrame) {

    } else {
        player.start();
    }
}

public void setSoftRotate(final boolean rotate) {
    if (softRotate == rotate) {
        return;
    }
    softRotate = rotate;
    requestLayout();
}

public void setOnPlayListener(final Player.PlayListener playListener) {
    this.playListener = playListener;
}

public void setFullscreen(final boolean fullscreen, final boolean horizontalHint) {
    this.fullscreen = fullscreen;
    this.horizontalHint = horizontalHint;
}

public void openSource(final String mediaSource, final boolean highQuality) {
    this.dataSource = mediaSource;
    this.highQuality = highQuality;
    this.startOnFirstFrame = true;
    startPlayer();
}

public void openAndPlay(final String mediaSource, final boolean highQuality) {
    this.dataSource = mediaSource;
    this.highQuality = highQuality;
    this.holdAtFirstFrame = true;
    startPlayer();
}

public void play() {
    startOnFirstFrame = true;
    // pausedAtFirstFrame is cleared in release together with player, so player is non-null
    // whenever the flag is true. Otherwise the flag makes the coming first frame resume playback.
    if (pausedAtFirstFrame) {
        player.start();
    }
}

private void startPlayer() {
    if (!surfaceReady) {
        return;
    }
    if (dataSource == null) {
        return;
    }
    // Mode 1 is used for high quality and 3 otherwise.
    player = new Player.MediaPlayerImpl();
    player.setSizeListener(sizeListener);
    player.setPlayListener(playerListener);
    player.setDataSource2(dataSource);
    int mode = highQuality ? 1 : 3;
    player.prepare(mode, surface, App.getContext());
}

private Player.SizeListener sizeListener = new Player.SizeListener() {
    @Override
    public void onSizeChanged(final Player player, final int w, final int h) {
        Logger.d("player", "%s~ onVideoSizeChanged:%dx%d, mHorizontalHint:%s", "video", w, h, horizontalHint);
        // The new size feeds onMeasure through requestLayout.
        videoWidth = w;
        videoHeight = h;
        requestLayout();
    }
};

private Player.PlayListener playerListener = new Player.PlayListener() {
    @Override
    public void onPrepared2(final Player player) {
        Log.d("View", "onPrepared");
        // Starting right after prepare lets the first frame render, which in turn triggers the
        // pause in onFirstFrame.
        player.start();
    }

    @Override
    public void onPlayEnd(final Player player) {
        Log.d("View", "onPlayEnd");
        if (playListener != null) {
            playListener.onPlayEnd(player);
        }
    }

    @Override
    public void onError2(final Player player, final Exception e) {
        Log.e("View", "onError", e);
        if (playListener != null) {
            playListener.onError2(player, e);
        }
    }
};

public void release() {
    // A second call finds the player and surface already null and only clears the flag.
    pausedAtFirstFrame = false;
    if (player != null) {
        player.stopAndRelease();
        player = null;
    }
    if (surface != null) {
        surface.release();
        surface = null;
    }
}

@Override
protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Fullscreen fills the given specs, swapped when softRotate is set, so the view covers the
    // parent after a 90-degree rotation.
    if (fullscreen) {
        if (softRotate) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            rotateLayout();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            resetLayout();
        }
        return;
    }
    // Default measuring is used until the size listener reports non-zero dimensions.
    if (videoWidth == 0 || videoHeight == 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
    }

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // aspect ratio of half the video width
    float videoScale;
    // E.g. a 1920x1080 video gives 960/1080, about 0.889.
    videoScale = videoWidth / 2f / videoHeight;
    if (softRotate) {
        //noinspection SuspiciousNameCombination
        int tmp = height;
        height = width;
        //noinspection SuspiciousNameCombination
        width = tmp;
    }
    float windowScale = (float) width / height;

    int measureW;
    int measureH;

    // A video relatively wider than the space takes the full width, with height = width /
    // videoScale. Otherwise it takes the full height; e.g. that 0.889 video in 1280x720 (window
    // 1.778) measures 640x720.
    if (videoScale >= windowScale) {
        measureH = (int) (width / videoScale);
        measureW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        measureH = MeasureSpec.makeMeasureSpec(measureH, MeasureSpec.EXACTLY);
    } else {
        measureW = (int) (height * videoScale);
        measureW = MeasureSpec.makeMeasureSpec(measureW, MeasureSpec.EXACTLY);
        measureH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    }
    Logger.d("player", "%s~ onMeasure, %dx%d mFullscreen:%b -> %dx%d", "video", videoWidth, videoHeight, fullscreen, width, height);
    setMeasuredDimension(measureW, measureH);
    if (softRotate) {
        rotateLayout();
    } else {
        resetLayout();
    }
}

/**
 * Uses the measured size with integer division; e.g. 640x720 gives pivot (360, 320), a 90-degree
 * rotation and a 40-pixel shift on both axes.
 */
private void rotateLayout() {
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    setPivotX(height / 2);
    setPivotY(width / 2);
    setRotation(90);
    setTranslationX((height - width) / 2);
    setTranslationY((height - width) / 2);
}

/**
 * Clears rotation and translation so turning softRotate off restores normal placement.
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

public Player getPlayer() {
    return player;
}
}
