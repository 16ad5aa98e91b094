// Part of the ExoPlayer 1.x stand-in: MediaCodecSelector; a is the default one.
package com.c.a.a;

public interface k {
    k a = new k() {
    };
}
