// Part of the Glide stand-in: what a load is shown in.
package com.bumptech.glide.request.target;

public interface Target<R> {
}
