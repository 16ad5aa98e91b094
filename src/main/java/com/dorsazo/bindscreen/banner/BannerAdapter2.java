/*
 * Adapts a list of BannerItem entries for the youth banner widget, where each page is a full-size
 * ImageView built in code and filled by Glide from the item's drawable resource id. onCreateHolder
 * builds holders through createImageHolder, and onBindView casts them back to BannerViewHolder, so
 * both methods must keep agreeing on that holder type.
 */
package com.dorsazo.bindscreen.banner;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.d.a.t;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class BannerAdapter2 extends BannerAdapter<BannerItem, RecyclerView.ViewHolder> {
    public BannerAdapter2(List<BannerItem> items){
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return createImageHolder(parent, viewType);
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, BannerItem data, int position, int size) {
        // The cast holds because createImageHolder returns a BannerViewHolder for every view type.
        BannerViewHolder vh = (BannerViewHolder) holder;
        // The item view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) vh.itemView.getContext();
        // Binding is abandoned when the host activity is already destroyed, leaving the page's
        // previous image; the new RuntimeException is passed only so the log carries a stack
        // trace.
        if(activity.isDestroyed()) {
            Log.e("litePlayer", " onBindView  activity.isDestroyed()", new RuntimeException());
            return;
        }
        // The drawable id in iconRes is loaded, passed through the transformation built from t,
        // and placed in the holder's ImageView.
        Glide.with(vh.itemView)
                .load(data.iconRes)
                .apply(bitmapTransform(new t(1)))
                .into(vh.imageView);

    }

    public RecyclerView.ViewHolder createImageHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup
                        .LayoutParams.MATCH_PARENT));
        // CENTER_CROP fills the match-parent page and crops any overflow instead of leaving empty
        // bands.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new BannerViewHolder(imageView);
    }
}
