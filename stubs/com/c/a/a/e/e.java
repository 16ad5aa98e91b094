package com.c.a.a.e;

/**
 * Part of the ExoPlayer 1.x stand-in: DefaultAllocator (MediaPlayer buffers for itself).
 */
public class e {
    public e(int individualAllocationSize) {
    }
}
