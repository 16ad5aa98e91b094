// Stand-in for the MStar TV vendor SDK's TvCommonManager (a TV device's input-source switch): it
// keeps the input source it is set to.
package com.mstar.android.tv;

public class TvCommonManager {
    private static final TvCommonManager instance = new TvCommonManager();
    private int inputSource = -1;

    public static TvCommonManager getInstance() {
        return instance;
    }

    public void setInputSource(int source) {
        inputSource = source;
    }
}
