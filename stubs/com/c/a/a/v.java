// Part of the ExoPlayer 1.x stand-in: TrackRenderer, here the source it renders.
package com.c.a.a;

import com.c.a.a.c.h;

public abstract class v {
    final h source;

    protected v(h source) {
        this.source = source;
    }
}
