// Part of the ExoPlayer 1.x stand-in: MediaCodecVideoTrackRenderer and its EventListener (a_2).
package com.c.a.a;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.c.a.a.c.h;

/**
 * The listener is told the video size.
 */
public class n extends v {
    public interface a_2 {
        void a(int width, int height, int rotationDegrees, float pixelRatio);

        void a(Surface surface);

        void a(int droppedFrames, long elapsed);

        void a(l.a_2 exception);

        void a(String decoderName, long initializedTimestamp, long initializationDuration);

        void a(MediaCodec.CryptoException exception);
    }

    final a_2 listener;

    public n(Context context, h source, k selector, int scalingMode, long joiningTimeMs, Handler handler,
             a_2 listener, int maxDroppedFrames) {
        super(source);
        this.listener = listener;
    }
}
