// Stand-in for the MStar TV vendor SDK's video window rectangle (a TV device's video scaler).
package com.mstar.android.tvapi.common.vo;

public class VideoWindowType {
    public int x;
    public int y;
    public int width;
    public int height;
}
