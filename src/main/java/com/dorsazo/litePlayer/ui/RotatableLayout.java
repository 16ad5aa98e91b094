package com.dorsazo.litePlayer.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its content turned a quarter left when rotation is enabled: on a portrait screen whose
 * panel stays landscape, the content is laid out portrait (width and height swapped) and turned.
 */
public class RotatableLayout extends FrameLayout {
    private boolean rotate;

    public RotatableLayout(Context context) {
        super(context);
    }

    public void setEnableRotate(boolean enable) {
        if (rotate == enable) return;
        rotate = enable;
        requestLayout();
    }

    /** Turns the content 270 degrees (a quarter left), or not at all for any other angle. */
    public void setRotate(int degrees) {
        setEnableRotate(degrees == 270);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!rotate) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!rotate) {
            super.onLayout(changed, left, top, right, bottom);
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).setRotation(0);
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = (right - left - child.getMeasuredWidth()) / 2;
            int y = (bottom - top - child.getMeasuredHeight()) / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            child.setRotation(-90);
        }
    }
}
