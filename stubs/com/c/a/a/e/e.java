// Part of the ExoPlayer 1.x stand-in: DefaultAllocator (MediaPlayer buffers for itself).
package com.c.a.a.e;

public class e {
    public e(int individualAllocationSize) {
    }
}
