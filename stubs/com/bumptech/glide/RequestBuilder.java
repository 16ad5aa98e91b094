// Part of the Glide stand-in: its RequestBuilder.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Decodes the model (a file, or a drawable resource id), applies the options' transformation and hands the
 * drawable to the listener and then the view, on the main thread after into() returns, as Glide does. A listener
 * that returns true keeps the view as it is.
 */
public class RequestBuilder {
    private final Context context;
    private Object model;
    private RequestListener<Drawable> listener;
    private RequestOptions options;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String model) {
        this.model = model;
        return this;
    }

    public RequestBuilder load(Integer resourceId) {
        this.model = resourceId;
        return this;
    }

    public RequestBuilder apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public RequestBuilder listener(RequestListener<Drawable> listener) {
        this.listener = listener;
        return this;
    }

    public void into(final ImageView view) {
        final String file = model instanceof String ? (String) model : null;
        final String path = file != null && file.startsWith("file://") ? file.substring(7) : file;
        final Target<Drawable> target = new Target<Drawable>() {
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = model instanceof Integer
                    ? BitmapFactory.decodeResource(context.getResources(), (Integer) model)
                    : path == null ? null : BitmapFactory.decodeFile(path);
            if (bitmap != null && options != null) bitmap = options.transformation.transform(bitmap);
            if (bitmap == null) {
                GlideException e = new GlideException("Failed to load resource " + model);
                if (listener == null || !listener.onLoadFailed(e, model, target, true)) view.setImageDrawable(null);
                return;
            }
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            if (listener == null || !listener.onResourceReady(drawable, model, target, DataSource.LOCAL, true)) {
                view.setImageDrawable(drawable);
            }
        });
    }
}
