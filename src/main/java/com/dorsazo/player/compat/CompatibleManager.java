/*
 * Answers device-specific questions by matching Build.MODEL and Build.DEVICE strings, optional
 * remote device properties and installed packages. Static predicates feed the policy methods:
 * storage roots, packed web view choice, codec and texture use, volume and bitrate caps, and which
 * player view to build. The private constructor reads rotation settings from /system/media, picks
 * a CompatStrategy from model and hardware substrings, checks for a launcher package and resolves
 * a constructor by reflection. Until it runs, xwalkWebViewConstructor stays null and
 * createPlayerView returns a DefaultPlayerView. System web view usability is probed once and
 * cached under the class lock.
 */
package com.dorsazo.player.compat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import ashy.earl.app.App;
import ashy.earl.retry.Logger;
import com.dorsazo.player.core.util.ScreenSizeUtil;
import com.dorsazo.player.core.web.DefaultPlayerView;
import com.dorsazo.player.core.web.WebPlayerView;
import com.dorsazo.prop.DeviceProp;
import com.dorsazo.remoteprop.RemotePropLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashSet;

public class CompatibleManager implements CompatStrategy {

    /**
     * Written only by checkLauncherInstalled: true when the package lookup succeeds, false when it
     * throws.
     */
    private static boolean launcherInstalled;
    /**
     * Resolved by reflection in the constructor and null when that class or constructor is absent,
     * which makes createPlayerView skip the packed view.
     */
    private static Constructor xwalkWebViewConstructor;

    /**
     * Any Throwable, not just NameNotFoundException, counts as not installed, so a failing package
     * manager also yields false.
     */
    private void checkLauncherInstalled() {
        try {
            App.getContext().getPackageManager().getApplicationInfo("com.dorsazo.launch", 0);
            launcherInstalled = true;
        } catch (Throwable th) {
            launcherInstalled = false;
        }
    }

    public static boolean isMiBox1S() {
        return "MiBOX1S".equals(Build.MODEL);
    }

    public static boolean isMiBox2() {
        return "MiBOX2".equals(Build.MODEL);
    }

    public static boolean isMiBox3() {
        return "MiBOX3".equals(Build.MODEL);
    }

    public static boolean isM202OrD5() {
        return "m202".equals(Build.MODEL) || "D5".equals(Build.MODEL);
    }

    public static boolean isDorsazo3288() {
        // True for models starting with any of three prefixes.
        return (Build.MODEL != null && (Build.MODEL.startsWith("dorsazo-jk3288") || Build.MODEL.startsWith("dorsazo-eld3288"))) || Build.MODEL.startsWith("dorsazo-js3288");
    }

    public static boolean isS905xFamily() {
        // Mixes prefix and exact matching: "p212" must match exactly, while the other two are
        // prefixes.
        return Build.MODEL != null && (Build.MODEL.startsWith("dorsazo-s905x") || Build.MODEL.equals("p212") || Build.MODEL.startsWith("st-p212-01"));
    }

    public static boolean isZyRk30() {
        return "ZY_rk30sdk".equals(Build.MODEL);
    }

    public static boolean isRk3188Device() {
        return "rk3188".equals(Build.DEVICE);
    }

    public static boolean isDsDevice() {
        return "DS".equals(Build.DEVICE);
    }

    public static boolean isFireprimeDevice() {
        return "fireprime".equals(Build.DEVICE);
    }

    public static boolean isJk3188A() {
        return "dorsazo-jk3188-a".equals(Build.MODEL);
    }

    public static boolean isHiDPTAndroid() {
        return Build.MODEL != null && Build.MODEL.equals("HiDPTAndroid");
    }

    public static boolean isHi3751V551Device() {
        return "Hi3751V551".equals(Build.DEVICE);
    }

    private static boolean isA2204H1() {
        return Build.MODEL != null && Build.MODEL.equals("A2204H1");
    }

    private static boolean isPhilipsTv638() {
        return "philips_fs".equals(Build.DEVICE) && "TV638".equals(Build.MODEL);
    }

    private static boolean isBaofengTv() {
        return "BAOFENG_TV MST_6A338".equals(Build.MODEL) ||
            "BAOFENG_TV AML_T962".equals(Build.MODEL) ||
            "BAOFENG_TV MST_6A639".equals(Build.MODEL) ||
            "BAOFENG_TV MST_6A838".equals(Build.MODEL);
    }

    private static boolean isHiDPTHi3751V320() {
        return Build.MODEL.equals("HiDPTAndroid_Hi3751V320");
    }

    public static boolean is9ah8BJWD() {
        return Build.MODEL.equals("9AH8-B-BJWD");
    }

    /**
     * Needs both the device string and a screen of exactly 1280x720, so the same device at
     * 1920x1080 does not match.
     */
    private static boolean isCvtm358Fhd() {
        Context context = App.getContext();
        return "CVTM358".equals(Build.DEVICE) &&
                ScreenSizeUtil.getScreenWidth(context) == 1280 &&
                ScreenSizeUtil.getScreenHeight(context) == 720;
    }

    private static boolean isT4301MH() {
        return Build.MODEL.equals("T4301MH");
    }

    private static boolean isVidaaTv() {
        return Build.MODEL.equals("VIDAA_TV");
    }

    private static boolean isTv338() {
        return "TV338".equals(Build.MODEL);
    }

    /**
     * Always a one-element array: the listed devices get /mnt/, one model gets its own path, and
     * all others get /mnt/usb/.
     */
    public static File[] getExternalStorageRoots() {
        if (isFireprimeDevice() || isRk3188Device() || isDsDevice() || isJk3188A() || "Hi3751V551".equals(Build.DEVICE)) {
            return new File[] { new File("/mnt/") };
        } else if (isMiBox2()) {
            return new File[] { new File("/storage/external_storage/") };
        } else {
            return new File[] { new File("/mnt/usb/") };
        }
    }

    /**
     * One root as well; only the fireprime device differs from /storage/.
     */
    public static File[] getStorageRoots() {
        if (isMiBox2()) {
            return new File[] { new File("/storage/") };
        } else if (isFireprimeDevice()) {
            return new File[] { new File("/mnt/") };
        } else {
            return new File[] { new File("/storage/") };
        }
    }

    @Deprecated
    public static boolean isLegacyDevice() {
        return isRk3188Device() ? false : false;
    }

    /**
     * Returns true only when the persisted system property is set or the model matches; every
     * other path returns false, though isSystemWebviewUsable still runs and caches its probe.
     */
    public static boolean shouldUsePackedWebview() {
        if (SystemProperties.getBoolean("persist.sys.usePackedWebview", false) || Build.MODEL.equals("Hi3751V600_A3")) {
            return true;
        }
        if (isSystemWebviewUsable()) {
            return false;
        }
        // These model checks have no effect on the result.
        if (!isBaofengTv() && !isVidaaTv() && !isHiDPTHi3751V320() && !isCvtm358Fhd() && !is9ah8BJWD() && isTv338()) {
        }
        return false;
    }

    /**
     * Null means not yet probed; after the first call it holds the cached answer for the rest of
     * the process.
     */
    private static Boolean systemWebviewUsable;
    private static boolean isSystemWebviewUsable() {
        // The class lock makes concurrent first callers run one package lookup and all see the
        // same cached value.
        synchronized (CompatibleManager.class) {
            if (systemWebviewUsable != null) {
                return systemWebviewUsable;
            }
            PackageManager pm = App.getContext().getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo("com.android.webview", 0);
                // Needs the package present, versionCode at least 3325109 and a non-null
                // versionName; versionCode 3325108, for example, caches false.
                if (packageInfo != null && packageInfo.versionCode >= 3325109 && packageInfo.versionName != null) {
                    systemWebviewUsable = true;
                } else {
                    Log.e("CompatibleManager", "Can't use com.android.webview, signature miss-match!!!");
                    systemWebviewUsable = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                systemWebviewUsable = false;
            }
            return systemWebviewUsable;
        }
    }

    /**
     * Plain HashSet with no locking; models added here extend isKnownCompatModel beyond its fixed
     * list.
     */
    private static final HashSet<String> supportedModels = new HashSet<>();
    public static void addSupportedModel(String model) {
        supportedModels.add(model);
    }

    /**
     * An exact match against registered models wins first; otherwise the fixed predicate list
     * decides.
     */
    public static boolean isKnownCompatModel() {
        if (supportedModels.contains(Build.MODEL)) {
            return true;
        }
        return isM202OrD5() || isMiBox2() || isMiBox3() ||
                isJk3188A() || isZyRk30() || isDorsazo3288() ||
                isHiDPTAndroid() || isA2204H1() || isBaofengTv() ||
                isT4301MH() || isHi3751V551Device();
    }

    /**
     * With remote props the answer is just propMediaCodecVideoCount > 1 (a count of 1 gives
     * false); without them, any model outside the listed ones gives true.
     */
    public static boolean hasMultipleCodecs() {
        DeviceProp deviceProp = RemotePropLoader.getInstance().getProp();
        if (deviceProp == null) {
            return !isMiBox1S() && !isMiBox3() &&
                !isS905xFamily() && !isPhilipsTv638() && !isBaofengTv() && !isTv338();
        } else {
            return deviceProp.propMediaCodecVideoCount > 1;
        }
    }

    public static boolean shouldUseTextureForVideo() {
        DeviceProp deviceProp = RemotePropLoader.getInstance().getProp();
        // Either the remote flag or one of three fixed model or device matches turns texture
        // rendering on; null props leave only the fixed matches.
        return (deviceProp != null && deviceProp.propUseTextureForVideo) ||
            "Smart TV".equals(Build.MODEL) || isTv338() || "Hi3751V600_A3".equals(Build.DEVICE);
    }

    public static boolean supportsMultiVideoPlayback() {
        // This family returns true without reading remote props; for others null props mean false,
        // and either count of 2 or more means true.
        if (isS905xFamily()) {
            return true;
        }
        DeviceProp deviceProp = RemotePropLoader.getInstance().getProp();
        if (deviceProp == null) {
            return false;
        }
        return deviceProp.propMediaPlayerVideoCount >= 2 || deviceProp.propMediaCodecVideoCount >= 2;
    }

    public static boolean isSpecialTvModel() {
        return "BAOFENG_TV MST_6A358".equals(Build.MODEL) || "VIDAA_TV".equals(Build.MODEL);
    }

    /**
     * The TV models whose video surface shows through a fully opaque view only when the view is
     * drawn slightly translucent (as their touch overlay is).
     */
    public static boolean needsAlphaWorkaround() {
        return isSpecialTvModel();
    }

    public static boolean isHi3751V320OrVidaa() {
        return "HiDPTAndroid_Hi3751V320".equals(Build.MODEL) || isVidaaTv();
    }

    public static WebPlayerView createPlayerView(Context context) {
        // Both conditions are needed, and any Throwable from the reflective construction falls
        // through to DefaultPlayerView.
        if (shouldUsePackedWebview() && xwalkWebViewConstructor != null) {
            try {
                return (WebPlayerView) xwalkWebViewConstructor.newInstance(context);
            } catch (Throwable ignored) {
            }
        }
        return new DefaultPlayerView(context);
    }

    public static int getMaxVolume() {
        // Caps volume at 95 for the s905x family and 100 elsewhere.
        return isS905xFamily() ? 95 : 100;
    }

    public static int getMaxBitrate() {
        // Per-model cap: 2500 and 1800 for the two named models, 1000 for every other model.
        return "V350S".equals(Build.MODEL) ? 2500 :
                "9AH8-B-BJWD".equals(Build.MODEL) ? 1800 :
                        1000;
    }

    /**
     * Values stored in rotateMethod and turned into log text by rotateMethodName.
     */
    private static final int ROTATE_METHOD_ANDROID = 0;
    private static final int ROTATE_METHOD_JIKA = 1;

    private static final long[] versionCodes = new long[]{ 70422, 70333, 70399, 70382, 70345, 70391, 70355, 70395, 69938 };
    private static final Signature expectedSignature = new Signature("308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");

    private static String rotateMethodName(int rotateMethod) {
        switch (rotateMethod) {
            case ROTATE_METHOD_ANDROID: return "android";
            case ROTATE_METHOD_JIKA: return "jika";
            // Unknown codes keep their number, so 5 logs as "unknow-5".
            default: return "unknow-" + rotateMethod;
        }
    }

    /**
     * Both stay null when no config is found and are then logged as "unknow".
     */
    private static Boolean supportRotate = null;
    private static Integer rotateMethod = null;

    private static void initSystemConfig() {
        // These models skip the file scan and get fixed values.
        if (isDorsazo3288()) {
            supportRotate = true;
            rotateMethod = ROTATE_METHOD_JIKA;
            Logger.log("base", "%s~ initSystemConfig, support rotate:true, rotate method:%s", "CompatibleManager",
                    rotateMethodName(rotateMethod));
            return ;
        }
        // list() returns null when the directory is missing or unreadable; the early return then
        // leaves both fields null and logs nothing.
        String[] files = new File("/system/media").list();
        if (files == null || files.length == 0) {
            return ;
        }
        // config file names look like instwallconfig-<rotate|norotate>-<method0|method1>
        for (String filename : files) {
            if (filename.startsWith("instwallconfig")) {
                // "instwallconfig-rotate-method1" splits into three parts and sets true with
                // ROTATE_METHOD_JIKA; names with another part count are skipped, and the first
                // three-part name ends the scan even if its parts are unrecognized.
                String[] fileInfo = filename.split("-");
                if (fileInfo.length == 3) {
                    if ("rotate".equals(fileInfo[1])) {
                        supportRotate = true;
                    } else if ("norotate".equals(fileInfo[1])) {
                        supportRotate = false;
                    }
                    if ("method0".equals(fileInfo[2])) {
                        rotateMethod = ROTATE_METHOD_ANDROID;
                    } else if ("method1".equals(fileInfo[2])) {
                        rotateMethod = ROTATE_METHOD_JIKA;
                    }
                    break;
                }
            }
        }
        // A known rotation flag with no recognized method defaults to Android, so
        // "instwallconfig-norotate-x" yields false with ROTATE_METHOD_ANDROID.
        if (supportRotate != null && rotateMethod == null) {
            rotateMethod = ROTATE_METHOD_ANDROID;
        }
        Logger.log("base", "%s~ initSystemConfig, support rotate:%s, rotate method:%s", "CompatibleManager",
                supportRotate == null ? "unknow" : supportRotate.toString(),
                rotateMethod == null ? "unknow" : rotateMethodName(rotateMethod));
    }

    /**
     * Chosen once in the constructor and never reassigned.
     */
    private final CompatStrategy compat;
    private CompatibleManager() {
        initSystemConfig();
        // Model substrings are tested in order, so a model containing both takes the earlier
        // branch; within it the hardware substring picks among three strategies, and null or
        // unmatched hardware gets DefaultCompat.
        if (Build.MODEL == null) {
            compat = new DefaultCompat();
            Log.d("CompatibleManager", "compatible- normal");
        } else if (Build.MODEL.contains("Skyworth")) { // for skyworth
            if (Build.HARDWARE == null) {
                compat = new DefaultCompat();
                Log.d("CompatibleManager", "compatible- skyworth,normal");
            } else if (Build.HARDWARE.contains("rtd")) { // rtk
                compat = new SkyworthRtkCompat();
                Log.d("CompatibleManager", "compatible- skyworth,rtk");
            } else if (Build.HARDWARE.contains("nike")) { // mstar
                compat = new SkyworthMstarCompat();
                Log.d("CompatibleManager", "compatible- skyworth,mstar");
            } else {
                compat = new DefaultCompat();
                Log.d("CompatibleManager", "compatible- skyworth,normal");
            }
        } else if (Build.MODEL.contains("Konka")) {
            compat = new KonkaCompat();
            Log.d("CompatibleManager", "compatible- konka");
        } else {
            compat = new DefaultCompat();
            Log.d("CompatibleManager", "compatible- normal model" + Build.MODEL);
        }
        // Runs after the strategy is chosen; a failed lookup below leaves the static field null
        // with no log.
        checkLauncherInstalled();
        try {
            // Each construction overwrites this static field shared by createPlayerView.
            xwalkWebViewConstructor = Class.forName("com.dorsazo.player.base.widget.XwalkWebView").getConstructor(Context.class);
        } catch (Throwable ignored) {
        }
    }

}
