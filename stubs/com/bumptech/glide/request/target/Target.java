package com.bumptech.glide.request.target;

/**
 * Part of the Glide stand-in: what a load is shown in.
 */
public interface Target<R> {
}
