// STAND-IN for the magic shell, the device's privileged shell service (the app ashy.earl.magicshell), which this
// project does not rebuild.
package ashy.earl.magicshell.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ashy.earl.magicshell.ShellBinder;
import ashy.earl.magicshell.data.ethernet.EthernetConfig;
import ashy.earl.magicshell.model.ScreenshotRequest;
import ashy.earl.magicshell.module.AlarmService;
import ashy.earl.magicshell.module.FileHandle;
import ashy.earl.magicshell.module.IDeviceIdleModule;
import ashy.earl.magicshell.module.IDisplayModule;
import ashy.earl.magicshell.module.IEthernetManagerModule;
import ashy.earl.magicshell.module.IEthernetServiceListener;
import ashy.earl.magicshell.module.IFileModule;
import ashy.earl.magicshell.module.IPackageCallback;
import ashy.earl.magicshell.module.IPackageModule;
import ashy.earl.magicshell.module.IPowerModule;
import ashy.earl.magicshell.module.ISettingsModule;
import ashy.earl.magicshell.module.IShellModule;
import ashy.earl.magicshell.module.ISystemPropertiesModule;

/**
 * Declared in the manifest under the shell's provider authority, so MagicShellClient finds it the way it finds
 * the device's shell. It serves the shell's binder modules by name, records in {@link #record} what it is asked
 * (properties, time and zone, installs, reboots, rotation and display, settings, shell commands, ethernet
 * config, idle whitelist) and answers from that record; nothing touches a real device.
 */
public class MagicShellServer extends ContentProvider {
    public static final int VERSION = 60;

    /** Everything the shell was asked, and the device state it answers from. */
    public static final class Record {
        public final Map<String, String> properties = new HashMap<>();
        public final Map<String, String> settings = new HashMap<>();
        public final List<String> commands = new ArrayList<>();
        public final List<String> installs = new ArrayList<>();
        public final List<String> roms = new ArrayList<>();
        public final List<String> cleared = new ArrayList<>();
        public final List<String> reboots = new ArrayList<>();
        public final Map<String, Integer> enabledSettings = new HashMap<>();
        public final Set<String> idleWhitelist = new LinkedHashSet<>();
        public final List<ScreenshotRequest> screenshots = new ArrayList<>();
        public long time;
        public String timeZone;
        public int rotation;
        public int displayMode;
        public String topActivity = "";
        public String wlanMac = "00:e0:4c:68:01:23";
        public EthernetConfig ethernet = new EthernetConfig();
        public boolean ethernetEnabled = true;
        public boolean ethernetConnected = true;
        public int ethernetState = 2;
    }

    public static volatile Record record = new Record();

    private final Map<String, IBinder> modules = new HashMap<>();

    private final ShellBinder.Stub shell = new ShellBinder.Stub() {
        @Override
        public IBinder getService(String name) {
            return modules.get(name);
        }

        @Override
        public int getVersion() {
            return VERSION;
        }
    };

    @Override
    public boolean onCreate() {
        // onCreate swaps in a fresh record, so whatever an earlier provider instance recorded is
        // gone, and every module reads the static field at call time.
        record = new Record();
        modules.put("system-properties", new ISystemPropertiesModule.Stub() {
            @Override
            public String get(String key) {
                String value = record.properties.get(key);
                return value != null ? value : SystemProperties.get(key);
            }

            @Override
            public void set(String key, String value) {
                // Only the record changes. This module's get sees the new value, but
                // SystemProperties.get called elsewhere in the process still reads the device's
                // own value.
                record.properties.put(key, value);
            }
        });
        modules.put("alarm", new AlarmService.Stub() {
            @Override
            public boolean setTime(long when) {
                // The device clock is not set; the time is only recorded, and true is always
                // returned.
                record.time = when;
                return true;
            }

            @Override
            public boolean setTimeZone(String zoneId) {
                record.timeZone = zoneId;
                record.properties.put("persist.sys.timezone", zoneId);
                return true;
            }
        });
        modules.put("power", new IPowerModule.Stub() {
            @Override
            public void reboot(boolean confirm, String reason, boolean wait) {
                // No reboot happens; only the reason is appended, and installRom appends
                // "recovery" the same way.
                record.reboots.add(reason);
            }
        });
        modules.put("shell", new IShellModule.Stub() {
            @Override
            public String run(String command) {
                return runCommand(command);
            }
        });
        modules.put("display", new IDisplayModule.Stub() {
            @Override
            public int getRotation() {
                return record.rotation;
            }

            @Override
            public void setRotation(int rotation) {
                record.rotation = rotation;
            }

            @Override
            public int getDisplayMode() {
                return record.displayMode;
            }

            @Override
            public void setDisplayMode(int mode) {
                record.displayMode = mode;
            }

            @Override
            public boolean takeScreenshot(String path, ScreenshotRequest request) {
                record.screenshots.add(request);
                return writeScreenshot(path, request);
            }
        });
        modules.put("settings", new ISettingsModule.Stub() {
            @Override
            public String get(int table, String key) {
                return record.settings.get(table + "/" + key);
            }

            @Override
            public boolean put(int table, String key, String value) {
                record.settings.put(table + "/" + key, value);
                return true;
            }

            @Override
            public boolean remove(int table, String key) {
                return record.settings.remove(table + "/" + key) != null;
            }
        });
        modules.put("package", new IPackageModule.Stub() {
            @Override
            public boolean install(String apkPath, IPackageCallback callback, int flags, String installer,
                                   int userId) {
                record.installs.add(apkPath);
                // Nothing is installed. The callback gets status 1 if the path is an existing
                // file, else -1, and it is posted to the main thread, so it arrives after install
                // has returned true.
                boolean found = new File(apkPath).isFile();
                answer(callback, null, found ? 1 : -1, found ? "Success" : "INSTALL_FAILED_INVALID_URI");
                return true;
            }

            @Override
            public boolean installRom(String path) {
                record.roms.add(path);
                record.reboots.add("recovery");
                return true;
            }

            @Override
            public void clearData(String pkg, IPackageCallback callback, int userId) {
                record.cleared.add(pkg);
                answer(callback, pkg, 1, "Success");
            }

            @Override
            public int getApplicationEnabledSetting(String pkg, int userId) {
                Integer state = record.enabledSettings.get(pkg);
                return state == null ? 0 : state;
            }

            @Override
            public void setApplicationEnabledSetting(String pkg, int state, int flags, int userId,
                                                     String callingPkg) {
                record.enabledSettings.put(pkg, state);
            }
        });
        modules.put("device-idle", new IDeviceIdleModule.Stub() {
            @Override
            public boolean addToWhitelist(String pkg) {
                return record.idleWhitelist.add(pkg);
            }

            @Override
            public boolean removeFromWhitelist(String pkg) {
                return record.idleWhitelist.remove(pkg);
            }

            @Override
            public String[] getWhitelist() {
                return record.idleWhitelist.toArray(new String[0]);
            }
        });
        modules.put("ethernet", new IEthernetManagerModule.Stub() {
            @Override
            public void addListener(IEthernetServiceListener listener, int flags) {
            }

            @Override
            public EthernetConfig getConfig() {
                return record.ethernet;
            }

            @Override
            public void setConfig(EthernetConfig config) {
                record.ethernet = config;
            }

            @Override
            public boolean isConnected() {
                return record.ethernetConnected;
            }

            @Override
            public int getSpeed() {
                return record.ethernetState;
            }

            @Override
            public boolean isEnabled() {
                return record.ethernetEnabled;
            }
        });
        modules.put("file", new IFileModule.Stub() {
            @Override
            public FileHandle getFileInfo(String path) {
                File file = new File(path);
                return new FileHandle(path, file.exists(), file.length());
            }
        });
        return true;
    }

    /**
     * Answers a command line from the record: "am start" sets the top activity that "dumpsys
     * activity" shows, "pm clear" clears a package, ifconfig shows the Wi-Fi MAC; others answer
     * nothing.
     */
    private static String runCommand(String command) {
        // Nothing is executed: the command is logged and a canned reply is built from the record.
        // For example, "am start -n pkg/.Main" sets topActivity to "pkg/.Main", its last word.
        Record r = record;
        r.commands.add(command);
        String[] words = command.trim().split("\\s+");
        if (words.length >= 3 && words[0].equals("am") && words[1].equals("start")) {
            r.topActivity = words[words.length - 1];
        } else if (words.length >= 3 && words[0].equals("pm") && words[1].equals("clear")) {
            r.cleared.add(words[2]);
            return "Success";
        } else if (words.length >= 2 && words[0].equals("dumpsys") && words[1].equals("activity")) {
            return r.topActivity.isEmpty() ? "" : "  ACTIVITY " + r.topActivity + "\n";
        } else if (command.contains("ifconfig")) {
            return "wlan0     Link encap:Ethernet  HWaddr " + r.wlanMac + "\n";
        }
        return "";
    }

    private static void answer(IPackageCallback callback, String pkg, int status, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onResult(pkg, status, msg, null);
            } catch (RemoteException ignore) {
            }
        });
    }

    /**
     * The file gets a blank RGB_565 image of the requested size, as JPEG at quality 80, not the
     * screen's contents. A size that is not positive, or a failed write, gives false.
     */
    private static boolean writeScreenshot(String path, ScreenshotRequest request) {
        if (request.width <= 0 || request.height <= 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(request.width, request.height, Bitmap.Config.RGB_565);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"connect".equals(method)) return null;
        Bundle reply = new Bundle();
        reply.putBinder("binder", shell);
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
