// Stand-in for the Glide image library (served only as an AAR).
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

/**
 * with(ctx).load(model).listener(l).into(imageView) decodes a local file ("file://" path) into the view;
 * with(view).load(id) a drawable resource.
 */
public class Glide {
    public static RequestBuilder with(Context context) {
        return new RequestBuilder(context);
    }

    public static RequestBuilder with(View view) {
        return new RequestBuilder(view.getContext());
    }
}
