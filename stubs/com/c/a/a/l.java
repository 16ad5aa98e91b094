// Part of the ExoPlayer 1.x stand-in: MediaCodecTrackRenderer's DecoderInitializationException (a_2).
package com.c.a.a;

public class l {
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }
}
