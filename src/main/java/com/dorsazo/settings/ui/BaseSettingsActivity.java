package com.dorsazo.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Base of the settings screens: touches go to the screen's gestureDetector, where it set one.
 */
public class BaseSettingsActivity extends Activity {
    protected GestureDetector gestureDetector;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** The network the device uses now, or null without one. */
    protected Network getNetworkSource() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
    }
}
