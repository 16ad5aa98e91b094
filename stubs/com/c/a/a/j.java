// Part of the ExoPlayer 1.x stand-in: MediaCodecAudioTrackRenderer.
package com.c.a.a;

import com.c.a.a.c.h;

public class j extends v {
    public j(h source, k selector) {
        super(source);
    }
}
