// Stand-in for the MStar TV vendor SDK's TvManager (a TV device's video input and scaler): its
// player manager keeps the surface the input is shown on, its picture manager the scaler window.
package com.mstar.android.tvapi.common;

import android.view.SurfaceHolder;

public class TvManager {
    private static final TvManager instance = new TvManager();
    private final PlayerManager playerManager = new PlayerManager();
    private final PictureManager pictureManager = new PictureManager();

    public static TvManager getInstance() {
        return instance;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public PictureManager getPictureManager() {
        return pictureManager;
    }

    public static class PlayerManager {
        private SurfaceHolder display;

        public void setDisplay(SurfaceHolder holder) {
            display = holder;
        }

        /** False when the holder is not the one shown. */
        public boolean destoryDisplay(SurfaceHolder holder) {
            if (display == null || display != holder) return false;
            display = null;
            return true;
        }
    }
}
