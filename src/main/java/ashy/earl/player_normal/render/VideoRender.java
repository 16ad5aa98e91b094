/*
 * Renders a video stream, delivered through a SurfaceTexture bound to an external OES texture,
 * onto a full-viewport quad in two passes per frame. onSurfaceCreated builds two shader programs
 * and caches their attribute and uniform handles, then setupTexture creates the texture and hands
 * a new Surface to the registered SurfaceCallback for the decoder to fill. The producer thread
 * calls onFrameAvailable, which sets a flag under the object lock. onDrawFrame checks that flag on
 * the GL thread, latches the newest image and its transform, and draws the left texture half with
 * the default program and the right half with the alpha program, adding the two results together.
 */
package ashy.earl.player_normal.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import ashy.earl.app.App;
import ashy.earl.player_normal.Resources2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRender implements SurfaceTexture.OnFrameAvailableListener, RenderHost.Callback {

    /**
     * Log tag; onFrameAvailable logs under its own literal tag instead.
     */
    private static String TAG = "VideoRender";

    /**
     * Receives the Surface that the video producer should render into; called on the GL thread
     * from setupTexture each time a new texture is created.
     */
    interface SurfaceCallback {
        void surfacePrepared(Surface surface);
    }

    /**
     * Invoked once, on the thread delivering onFrameAvailable, when the first frame becomes
     * available; the reference is then cleared.
     */
    interface FirstFrameListener {
        void onFrirstFrameRender();
    }

    /**
     * Program that samples the left half of the frame, plus its cached attribute and uniform
     * locations.
     */
    private int defaultProgram;
    private int defaultMvpHandle;
    private int defaultStHandle;
    private int defaultPositionHandle;
    private int defaultTextureHandle;

    /**
     * Program that samples the right half of the frame, plus its cached attribute and uniform
     * locations.
     */
    private int alphaProgram;
    private int alphaMvpHandle;
    private int alphaStHandle;
    private int alphaPositionHandle;
    private int alphaTextureHandle;

    private int textureId;
    /**
     * External OES target, required for textures backed by a SurfaceTexture.
     */
    private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    //used for video renderer
    private SurfaceTexture surfaceTexture;
    private Surface videoSurface;
    private SurfaceCallback surfaceCallback;
    private FirstFrameListener firstFrameListener;

    //vertex buffer content for renderer
    private final float[] defaultVertices = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 0.5f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 0.5f, 1.f,
    };
    /**
     * Same quad as defaultVertices but with U shifted by 0.5, so this pass samples the right half
     * (U 0.5 to 1).
     */
    private final float[] alphaVertices = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.5f, 0.f,
            1.0f, -1.0f, 0, 1f, 0.f,
            -1.0f, 1.0f, 0, 0.5f, 1.f,
            1.0f, 1.0f, 0, 1f, 1.f,
    };

    /**
     * Reset to identity before each draw, so vertex positions pass through unchanged.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * Texture transform from the SurfaceTexture; it stays identity until the first frame is
     * latched.
     */
    private float[] stMatrix = new float[16];

    //whether the surface texture reports updates
    private boolean frameAvailable = false;

    /**
     * Uptime in milliseconds of the previous onFrameAvailable, or -1 before the first one.
     */
    private long lastFrameTime = -1;

    private FloatBuffer defaultVertexBuffer;
    private FloatBuffer alphaVertexBuffer;

    /**
     * Each array is copied once into a direct, native-order buffer, because glVertexAttribPointer
     * reads client memory that must not be moved by the Java heap; 20 floats times 4 bytes gives
     * 80 bytes per buffer.
     */
    VideoRender() {
        defaultVertexBuffer = ByteBuffer.allocateDirect(defaultVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        defaultVertexBuffer.put(defaultVertices).position(0);
        alphaVertexBuffer = ByteBuffer.allocateDirect(alphaVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        alphaVertexBuffer.put(alphaVertices).position(0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Runs on the GL thread once a context exists; setSurfaceCallback must already have been
     * called, since setupTexture invokes the callback without a null check.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        defaultProgram = ShaderUtils.createProgram(ShaderUtils.loadShader(Resources2.ShaderSources.vertex_default, App.getContext()),
                ShaderUtils.loadShader(Resources2.ShaderSources.fragment_default, App.getContext()));
        // A zero program returns before setupTexture, so no Surface is created or handed out for
        // this context.
        if (defaultProgram == 0) {
            return;
        }

        defaultPositionHandle = GLES20.glGetAttribLocation(defaultProgram, "aPosition");
        ShaderUtils.checkGlError("glGetAttribLocation aPosition");
        if (defaultPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        defaultTextureHandle = GLES20.glGetAttribLocation(defaultProgram, "aTextureCoord");
        ShaderUtils.checkGlError("glGetAttribLocation aTextureCoord");
        if (defaultTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        defaultMvpHandle = GLES20.glGetUniformLocation(defaultProgram, "uMVPMatrix");
        ShaderUtils.checkGlError("glGetUniformLocation uMVPMatrix");
        if (defaultMvpHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        defaultStHandle = GLES20.glGetUniformLocation(defaultProgram, "uSTMatrix");
        ShaderUtils.checkGlError("glGetUniformLocation uSTMatrix");
        if (defaultStHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }

        // Both programs share the vertex shader and differ only in fragment shader, so the same
        // attribute and uniform names are looked up again.
        alphaProgram = ShaderUtils.createProgram(ShaderUtils.loadShader(Resources2.ShaderSources.vertex_default, App.getContext()),
                ShaderUtils.loadShader(Resources2.ShaderSources.fragment_alpha, App.getContext()));
        if (alphaProgram == 0) {
            return;
        }

        alphaPositionHandle = GLES20.glGetAttribLocation(alphaProgram, "aPosition");
        ShaderUtils.checkGlError("glGetAttribLocation aPosition");
        if (alphaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        alphaTextureHandle = GLES20.glGetAttribLocation(alphaProgram, "aTextureCoord");
        ShaderUtils.checkGlError("glGetAttribLocation aTextureCoord");
        if (alphaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        alphaMvpHandle = GLES20.glGetUniformLocation(alphaProgram, "uMVPMatrix");
        ShaderUtils.checkGlError("glGetUniformLocation uMVPMatrix");
        if (alphaMvpHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        alphaStHandle = GLES20.glGetUniformLocation(alphaProgram, "uSTMatrix");
        ShaderUtils.checkGlError("glGetUniformLocation uSTMatrix");
        if (alphaStHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }

        setupTexture();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Called on the producer's thread; synchronized so the flag write pairs with the locked read
     * in onDrawFrame.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        long now = SystemClock.uptimeMillis();
        // The first callback reports a delta of 0; later ones report the milliseconds since the
        // previous frame.
        long delta = lastFrameTime == -1 ? 0 : (now - lastFrameTime);
        lastFrameTime = now;
        Log.e("ddd", "onFrameAvailable:" + delta);
        frameAvailable = true;
        if (firstFrameListener != null) {
            firstFrameListener.onFrirstFrameRender();
            // Clearing the reference makes the listener fire at most once per registration.
            firstFrameListener = null;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage is called only when a new frame has arrived, and the flag is cleared
        // inside the same lock so a frame signalled during the update sets it again for the next
        // draw.
        synchronized (this) {
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                frameAvailable = false;
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending: each pass's output is added to what is already there, so if the first
        // pass writes (0.4, 0.2, 0.1, 0) and the second writes (0, 0, 0, 0.8), the pixel ends up
        // (0.4, 0.2, 0.1, 0.8).
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        // Set after glClear, so this color takes effect at the next frame's clear.
        GLES20.glClearColor(0, 0, 0, 0);

        drawDefault();

        drawAlpha();

        // Blocks until all submitted GL commands have completed.
        GLES20.glFinish();
    }

    /**
     * First pass, sampling the left half of the current video frame.
     */
    private void drawDefault() {

        GLES20.glUseProgram(defaultProgram);
        ShaderUtils.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        //vertex coordinate and texture coordinate
        defaultVertexBuffer.position(0);
        // Stride is 5 floats times 4 bytes, or 20; from position 0 it reads X, Y, Z of each
        // vertex.
        GLES20.glVertexAttribPointer(defaultPositionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, defaultVertexBuffer);
        ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(defaultPositionHandle);
        ShaderUtils.checkGlError("glEnableVertexAttribArray aPositionHandle");

        // Position 3 starts at the U of the first vertex, so the same 20-byte stride yields U, V
        // pairs.
        defaultVertexBuffer.position(3);
        GLES20.glVertexAttribPointer(defaultTextureHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, defaultVertexBuffer);
        ShaderUtils.checkGlError("glVertexAttribPointer aTextureHandle");
        GLES20.glEnableVertexAttribArray(defaultTextureHandle);
        ShaderUtils.checkGlError("glEnableVertexAttribArray aTextureHandle");

        Matrix.setIdentityM(mvpMatrix, 0);

        //MVP matrix
        GLES20.glUniformMatrix4fv(defaultMvpHandle, 1, false, mvpMatrix, 0);
        //ST matrix
        GLES20.glUniformMatrix4fv(defaultStHandle, 1, false, stMatrix, 0);

        // Four vertices in a triangle strip form the two triangles of the full-screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        ShaderUtils.checkGlError("glDrawArrays");
    }

    /**
     * Second pass, identical to drawDefault except for its program, its handles, and its
     * right-half texture coordinates.
     */
    private void drawAlpha() {

        GLES20.glUseProgram(alphaProgram);
        ShaderUtils.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        //vertex coordinate and texture coordinate
        alphaVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(alphaPositionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, alphaVertexBuffer);
        ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(alphaPositionHandle);
        ShaderUtils.checkGlError("glEnableVertexAttribArray aPositionHandle");

        alphaVertexBuffer.position(3);
        GLES20.glVertexAttribPointer(alphaTextureHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, alphaVertexBuffer);
        ShaderUtils.checkGlError("glVertexAttribPointer aTextureHandle");
        GLES20.glEnableVertexAttribArray(alphaTextureHandle);
        ShaderUtils.checkGlError("glEnableVertexAttribArray aTextureHandle");

        Matrix.setIdentityM(mvpMatrix, 0);

        //MVP matrix
        GLES20.glUniformMatrix4fv(alphaMvpHandle, 1, false, mvpMatrix, 0);
        //ST matrix
        GLES20.glUniformMatrix4fv(alphaStHandle, 1, false, stMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        ShaderUtils.checkGlError("glDrawArrays");
    }

    /**
     * Creates the texture and its SurfaceTexture, publishes the new Surface, then releases any
     * previous Surface and SurfaceTexture.
     */
    private void setupTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(textureTarget, textureId);
        ShaderUtils.checkGlError("glBindTexture textureID");

        // Nearest-neighbour minification
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        // Linear interpolation
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        SurfaceTexture oldTexture = surfaceTexture;
        Surface oldSurface = videoSurface;
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        videoSurface = surface;
        // The consumer receives the new Surface before the old one is released, so it can switch
        // over first.
        surfaceCallback.surfacePrepared(surface);
        if (oldSurface != null) {
            oldSurface.release();
        }
        if (oldTexture != null) {
            oldTexture.release();
        }
        // Drops any flag raised by the old texture so that onDrawFrame does not latch the new
        // texture before it has signalled a frame.
        synchronized (this) {
            frameAvailable = false;
        }
    }

    void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }

    void setFirstFrameListener(FirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }
}
