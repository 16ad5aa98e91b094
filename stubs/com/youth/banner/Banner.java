// Stand-in for the youth banner library's carousel view (com.youth.banner, served only as an AAR).
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.adapter.BannerAdapter;

/**
 * Part of the banner stand-in: shows its adapter's slides one at a time in one holder's view and,
 * once started, binds the next slide every loop time, the first again after the last.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Banner<T, BA extends BannerAdapter> extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BA adapter;
    private RecyclerView.ViewHolder holder;
    private int current;
    private long loopTime = 3000;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
            handler.postDelayed(this, loopTime);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner<T, BA> setAdapter(BA adapter) {
        this.adapter = adapter;
        removeAllViews();
        holder = adapter.onCreateViewHolder(this, 0);
        addView(holder.itemView);
        show(0);
        return this;
    }

    public Banner<T, BA> setLoopTime(long loopTime) {
        this.loopTime = loopTime;
        return this;
    }

    public Banner<T, BA> start() {
        handler.removeCallbacks(next);
        handler.postDelayed(next, loopTime);
        return this;
    }

    public Banner<T, BA> stop() {
        handler.removeCallbacks(next);
        return this;
    }

    private void show(int position) {
        if (adapter.getItemCount() == 0) return;
        current = position % adapter.getItemCount();
        adapter.onBindViewHolder(holder, current);
    }
}
