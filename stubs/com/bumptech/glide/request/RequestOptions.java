// Part of the Glide stand-in (Glide is served only as an AAR).
package com.bumptech.glide.request;

import com.bumptech.glide.load.d.a.t;

/**
 * Options a load applies: the transformation of the decoded bitmap.
 */
public class RequestOptions {
    public final t transformation;

    private RequestOptions(t transformation) {
        this.transformation = transformation;
    }

    public static RequestOptions bitmapTransform(t transformation) {
        return new RequestOptions(transformation);
    }
}
