// Stand-in for the MStar TV vendor SDK's PictureManager (a TV device's video scaler): it keeps the
// selected window and its display rectangle.
package com.mstar.android.tvapi.common;

import com.mstar.android.tvapi.common.vo.EnumScalerWindow;
import com.mstar.android.tvapi.common.vo.VideoWindowType;

public class PictureManager {
    private EnumScalerWindow window;
    private VideoWindowType displayWindow;

    public void selectWindow(EnumScalerWindow window) {
        this.window = window;
    }

    public void setDisplayWindow(VideoWindowType rect) {
        displayWindow = rect;
    }

    public boolean scaleWindow() {
        return window != null && displayWindow != null;
    }
}
