package com.c.a.a;

/**
 * Part of the ExoPlayer 1.x stand-in: MediaCodecSelector; a is the default one.
 */
public interface k {
    k a = new k() {
    };
}
