/*
 * Looks up string and boolean resources by name in the com.dorsazo.custom package. It does so only
 * after confirming the package is installed with exactly one signing certificate equal to the
 * stored Signature. The singleton loads lazily on the first getter call and clears its name-to-id
 * cache on every reload. lastUpdateTime doubles as the load state: -1 means never loaded, -2 means
 * the package is missing or rejected, and any other value is the package's last update time.
 * Listeners hear about every reload except the first.
 */
package com.dorsazo.pluginres;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;

import ashy.earl.app.App;
import ashy.earl.retry.ObserverList;
import ashy.earl.retry.Scheduler;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 从插件中读取本地化资源，也支持监听资源变化。
 */
public class PluginResources {

    /**
     * The package com.dorsazo.custom is accepted only when its single signature equals this
     * value.
     */
    public static final Signature signature = new Signature("308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");

    public interface ResourceListener {
        void onResourceChanged();
    }

    /**
     * Built during class initialization, and the constructor registers with the scheduler, so
     * App.getContext() must be usable by the time the class is first touched.
     */
    private static final PluginResources instance = new PluginResources();
    public static PluginResources getInstance() { return instance; }

    public void addListener(ResourceListener listener) { listeners.add(listener); }
    public void removeListener(ResourceListener listener) { listeners.remove(listener); }

    private long  lastUpdateTime = -1;
    private Context context;
    private Resources resources;

    /**
     * Maps resource names to ids, including 0 for names with no match, so repeated misses skip the
     * getIdentifier search.
     */
    private HashMap<String,Integer> idCache = new HashMap<>();
    private HashSet<String>         ignoredPackages = new HashSet<>();
    private ObserverList<ResourceListener> listeners = new ObserverList<>();

    private PluginResources() {
        // Reloads whenever a scheduler message names com.dorsazo.custom, so installs, updates and
        // removals are picked up.
        Scheduler.Subscriber subscriber = new Scheduler.Subscriber(125) {
            @Override
            protected void onMessage(Scheduler.Message message) {
                if (!"com.dorsazo.custom".equals(message.packageName)) {
                    return;
                }

                reload();
            }
        };
        Scheduler.get(App.getContext()).addSubscriber(subscriber);
    }

    private void reload() {
        idCache.clear();
        ignoredPackages.clear();
        ignoredPackages.add("ashy.earl.stub.check");
        context = null;
        resources = null;

        // Read before lastUpdateTime is overwritten. The first load, whether a getter or a message
        // triggered it, notifies nobody. Later reloads notify even when the package has just
        // disappeared.
        boolean notifyChange = (lastUpdateTime != -1);

        PackageManager pm = App.getContext().getPackageManager();
        try {
            // Requiring exactly one signature rejects a package signed with several certificates,
            // even when one of them matches.
            PackageInfo info = pm.getPackageInfo("com.dorsazo.custom", PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null && info.signatures.length == 1
                   && info.signatures[0].equals(signature)) {
                lastUpdateTime = info.lastUpdateTime;
                // Flags 0 give a context for reading the package's resources without loading its
                // code. A NameNotFoundException here also lands in the catch below and leaves the
                // -2 state.
                this.context = App.getContext().createPackageContext("com.dorsazo.custom", 0);
                this.resources = this.context.getResources();
            } else {
                lastUpdateTime = -2;
            }
        } catch (PackageManager.NameNotFoundException e) {
            lastUpdateTime = -2;
        }

        if (notifyChange) {
            for (ResourceListener l : listeners) {
                l.onResourceChanged();
            }
        }
    }

    /**
     * For example, the first getString("title") call triggers reload. If the package is accepted
     * and has no string named title, getIdentifier returns 0, which is cached. Null comes back,
     * and later calls skip the lookup.
     */
    public String getString(String code) {
        if (lastUpdateTime == -1) {
            reload();
        }

        // Returning here guards the uses of resources below, since resources stays null after a
        // failed load.
        if (lastUpdateTime == -2) {
            return null;
        }

        Integer id = idCache.get(code);
        if (id == null) {
            id = Integer.valueOf(resources.getIdentifier(code, "string", "com.dorsazo.custom"));
            idCache.put(code, id);
        }
        if (id == 0) return null;

        return resources.getString(id);
    }

    /**
     * Follows the same flow as getString, but the caller's default replaces null for a missing
     * package or name.
     */
    public boolean getBoolean(String code, boolean defaultValue) {
        if (lastUpdateTime == -1) {
            reload();
        }

        if (lastUpdateTime == -2) {
            return defaultValue;
        }

        Integer id = idCache.get(code);
        if (id == null) {
            id = resources.getIdentifier(code, "bool", "com.dorsazo.custom");
            idCache.put(code, id);
        }
        if (id == 0) return defaultValue;

        return resources.getBoolean(id);
    }

}
