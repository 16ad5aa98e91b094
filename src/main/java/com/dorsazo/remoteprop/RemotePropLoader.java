/*
 * Picks this device's entry from a property list supplied as code by the com.dorsazo.prop package.
 * reload first checks that the package carries exactly one signature equal to the stored one. It
 * then loads the APK through a DexClassLoader, instantiates com.dorsazo.prop.DeviceProps as a
 * PropInterface and matches the returned DeviceProp entries against Build fields. It runs on the
 * first getProp call and whenever a scheduler message names that package. lastUpdateTime holds the
 * load state: -1 never loaded, -2 missing or rejected, otherwise the package's last update time.
 */
package com.dorsazo.remoteprop;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import ashy.earl.app.App;
import ashy.earl.retry.ObserverList;
import ashy.earl.retry.Scheduler;

import com.dorsazo.prop.DeviceProp;
import com.dorsazo.prop.PropInterface;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a device property list from the code of the com.dorsazo.prop package and picks the entry
 * describing this device.
 */
public class RemotePropLoader {


    public interface PropListener {
        void onPropsChanged();
    }

    private static final RemotePropLoader instance = new RemotePropLoader();
    public static RemotePropLoader getInstance() { return instance; }


    public static final Signature signature = new Signature("308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");

    /**
     * Loads lazily on the first call. The result is the entry whose manufacturer, brand, device,
     * name and model all equal this device's Build values, and it may be null.
     */
    public DeviceProp getProp() {
        if (lastUpdateTime == -1) {
            reload();
        }
        return modelProp;
    }

    private long lastUpdateTime = -1;
    private DeviceProp modelProp;
    private DeviceProp exactProp;
    private List<DeviceProp> propList = new ArrayList<>();
    private ObserverList<PropListener> listeners = new ObserverList<>();

    private RemotePropLoader() {
        Scheduler.Subscriber subscriber = new Scheduler.Subscriber(125) {
            @Override
            protected void onMessage(Scheduler.Message message) {
                if (!"com.dorsazo.prop".equals(message.packageName)) {
                    return;
                }

                reload();
            }
        };
        Scheduler.get(App.getContext()).addSubscriber(subscriber);
    }

    private void reload() {
        propList.clear();
        exactProp = null;

        // Captured before any change, so the first load notifies no listener. Later reloads notify
        // unless they return early on an unchanged version.
        boolean notifyChange = (lastUpdateTime != -1);

        PackageManager pm = App.getContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.dorsazo.prop", PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null && info.signatures.length == 1
                   && info.signatures[0].equals(signature)) {
                // An unchanged update time means this version was already loaded, so the method
                // returns before clearing modelProp or notifying listeners.
                if (lastUpdateTime == info.lastUpdateTime) {
                    return;
                }

                lastUpdateTime = info.lastUpdateTime;
                // Cleared so that a version with no matching entry leaves null rather than the
                // previous match.
                modelProp = null;
                // The APK path is the dex source, the cache directory receives optimized output
                // and no native library path is given. The parent is this class's loader, so
                // PropInterface and DeviceProp resolve to the host's own classes and the cast
                // below can succeed.
                DexClassLoader loader = new DexClassLoader(info.applicationInfo.publicSourceDir,
                                                           App.getContext().getCacheDir().getAbsolutePath(), "",
                                                           RemotePropLoader.class.getClassLoader());
                try {
                    Class<?> clazz = loader.loadClass("com.dorsazo.prop.DeviceProps");
                    // newInstance needs an accessible no-argument constructor on DeviceProps.
                    PropInterface props = (PropInterface) clazz.newInstance();
                    List<DeviceProp> list = props.getPropList();
                    if (list != null) {
                        propList.addAll(list);

                        String MANUFACTURER = Build.MANUFACTURER;
                        String BRAND = Build.BRAND;
                        String DEVICE = Build.DEVICE;
                        String PRODUCT = Build.PRODUCT;
                        String MODEL = Build.MODEL;
                        String INCREMENTAL = Build.VERSION.INCREMENTAL;
                        // Each entry matching the five model fields overwrites modelProp, so the
                        // last one wins unless an entry also matches Build.VERSION.INCREMENTAL,
                        // which ends the loop. For example, take entries A (version X) and B
                        // (version Y), both matching the model, with incremental Y. A then B
                        // become modelProp, and B becomes exactProp. With incremental Z, modelProp
                        // is B and exactProp stays null.
                        for (DeviceProp prop : list) {
                            if ((!MANUFACTURER.equals(prop.manufacturer))
                                    || (!BRAND.equals(prop.brand))
                                    ||  (!DEVICE.equals(prop.device))
                                    ||  (!PRODUCT.equals(prop.name))
                                    ||  (!MODEL.equals(prop.model))
                            ) {
                                continue;
                            }

                            modelProp = prop;

                            if (!INCREMENTAL.equals(prop.version)) {
                                continue;
                            }

                            exactProp = prop;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    // Any failure loading or calling the plugin code is only printed.
                    // lastUpdateTime already holds the new version, so that version is not tried
                    // again until its update time changes, and listeners are still notified.
                    t.printStackTrace();
                }

            } else {
                lastUpdateTime = -2;
            }
        } catch (PackageManager.NameNotFoundException e) {
            lastUpdateTime = -2;
        }

        if (notifyChange) {
            for (PropListener l : listeners) {
                l.onPropsChanged();
            }
        }
    }
}
