/*
 * RecyclerView holder whose root view is itself the banner ImageView; the constructor throws
 * ClassCastException for any other view.
 */
package com.dorsazo.bindscreen.banner;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BannerViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public BannerViewHolder(@NonNull View view) {
        super(view);
        this.imageView = (ImageView) view;
    }
}
