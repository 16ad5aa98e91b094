package com.dorsazo.prop;

/**
 * What the com.dorsazo.prop package says about one device build: the build fields it matches and
 * the properties the player and server read.
 */
public class DeviceProp {
    public String manufacturer;
    public String brand;
    public String device;
    public String name;
    public String model;
    public String version;
    public boolean propSupportRotate;
    public boolean propUseTextureForVideo;
    public int propMediaCodecVideoCount;
    public int propMediaPlayerVideoCount;
    /** The largest video each decoder path plays; null where the plugin doesn't say. */
    public MaxSize mediaCodecMaxSize;
    public MaxSize mediaPlayerMaxSize;

    public static class MaxSize {
        public android.util.Size size;
    }
}
