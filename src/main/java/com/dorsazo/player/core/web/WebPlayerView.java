package com.dorsazo.player.core.web;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a web section plays in; CompatibleManager.createPlayerView picks the implementation.
 */
public abstract class WebPlayerView extends FrameLayout {
    public WebPlayerView(Context context) {
        super(context);
    }
}
