// Stand-in for the MStar TV vendor SDK's AudioConfig (a TV device's audio path for an input
// source): there is no audio path to free.
package com.mstar.android.tv.widget;

public class AudioConfig {
    public void release() {
    }
}
