package com.bumptech.glide.load.engine;

/**
 * Part of the Glide stand-in: a failed load.
 */
public class GlideException extends Exception {
    public GlideException(String message) {
        super(message);
    }
}
