// Part of the ExoPlayer 1.x stand-in: ExoPlaybackException.
package com.c.a.a;

public class e_2 extends Exception {
    public e_2(String message, Throwable cause) {
        super(message, cause);
    }
}
