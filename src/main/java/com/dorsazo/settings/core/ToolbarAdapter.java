/*
 * Adapter that fills a grid with menu cells, each showing a title and an icon, and reports taps
 * with the item's action code rather than its position. Views are recycled through a ViewHolder
 * kept in the view tag. Each newly inflated cell gets at least the height passed to the
 * constructor.
 */
package com.dorsazo.settings.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsazo.settings.R;

import java.util.List;

public class ToolbarAdapter extends BaseAdapter {
    private final List<MenuItem> items;
    private final int itemHeight;
    private final LayoutInflater inflater;
    private OnItemClickListener clickListener;

    public ToolbarAdapter(Context context, List<MenuItem> items, int itemHeight) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    public MenuItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_main_toolbar, parent, false);
            // Set only when a cell is first inflated; recycled cells keep the height they were
            // given then.
            view.setMinimumHeight(itemHeight);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.titleView = (TextView) view.findViewById(R.id.title);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final MenuItem item = items.get(position);
        holder.titleView.setText(item.title);
        holder.icon.setImageResource(item.iconRes);

        // A fresh click listener is set on each bind, so a recycled view reports its current item.
        // A listener set after a view was bound takes effect on that view's next bind.
        if (clickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, item.action);
                }
            });
        }

        // Gives the first cell focus each time it is bound, so key navigation starts there.
        if (position == 0) {
            view.requestFocus();
        }

        return view;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    static class ViewHolder {
        TextView titleView;
        ImageView icon;
    }

    /**
     * Immutable row data; action is the code passed to OnItemClickListener on a tap.
     */
    public static class MenuItem {
        final int action;
        final String title;
        final int iconRes;

        public MenuItem(int action, String title, int iconRes) {
            this.action = action;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int action);
    }
}
