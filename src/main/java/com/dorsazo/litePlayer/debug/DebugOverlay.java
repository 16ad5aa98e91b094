/*
 * Turns short remote-key combinations into debug actions and shows their results as an animated
 * key/value banner inside a container view. Every key press from KeyDispatcher goes to
 * handleKeyEvent, which steps all registered KeySequence objects through one shared position. The
 * sequence that matches its last key runs its bound action, and then all sequences start over.
 * Showing screen info, IP addresses and the time works only while shortcutsEnabled is on, and a
 * five-press combination flips that flag. Banners go through showTopMsg, which keeps one view at a
 * time in topMsgView and schedules its fade-out on the main loop.
 */
package com.dorsazo.litePlayer.debug;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.BoundTask;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.Callback;
import ashy.earl.task.Scheduler;
import ashy.earl.retry.Logger;
import ashy.earl.app.App;
import ashy.earl.cache.debug.NetworkDebugPanel;

import com.dorsazo.litePlayer.shafa.R;
import com.dorsazo.player.core.anim.AnimationEndListener;
import ashy.earl.app.Module;
import com.dorsazo.player.core.playback.KeyDispatcher;
import com.dorsazo.player.playback.ScreenManager;
import com.dorsazo.player.core.model.ScreenInfo2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DebugOverlay extends Module {
    /**
     * Created eagerly when the class loads; since the constructor is private, getInstance always
     * returns this one object.
     */
    private static DebugOverlay instance = new DebugOverlay();

    /**
     * Main loop scheduler that each banner's 5-second removal is posted to.
     */
    private final Scheduler dispatcher = App.getMainLoop();

    /**
     * All registered combinations. Each one is tested against the same sequencePosition, so they
     * advance in step.
     */
    private List<KeySequence> sequences = new ArrayList<>();
    /**
     * Key count of the longest sequence, which is 5 after setup because of the five-press
     * combinations. When the position reaches its last index without a match, matching wraps to
     * the start.
     */
    private int maxSequenceLength;
    /**
     * elapsedRealtime of the previous key-down. A gap of more than 2000 ms restarts matching from
     * position 0.
     */
    private long lastKeyTime;
    /**
     * Index into every sequence's keys for the next key-down, ranging from 0 to maxSequenceLength
     * - 1.
     */
    private int sequencePosition;
    /**
     * Starts off and is flipped by toggleShortcuts. It gates screen info, IP, time and most
     * openApp calls.
     */
    private boolean shortcutsEnabled = false;
    /**
     * Banner currently in container, or null. Delayed removal and the hide animation check against
     * it, so an old timer or animation cannot remove a newer banner.
     */
    private View topMsgView;

    private FrameLayout container;

    // A key combination that runs its action once every key has matched in order.
    private static class KeySequence {
        final int[] keys;
        final BoundTask<?> action;
        /**
         * Set on the first mismatch, so the sequence ignores all further keys until reset, even a
         * later key that would fit at its position.
         */
        private boolean failed;

        private KeySequence(BoundTask<?> action, int... keys) {
            this.action = action;
            this.keys = keys;
        }

        final void reset() {
            failed = false;
        }

        /**
         * Returns true only when keyCode completes the sequence at its last index. Example with
         * keys LEFT, LEFT, RIGHT: LEFT at 0 and LEFT at 1 return false but keep the sequence
         * alive, RIGHT at 2 runs the action and returns true, and UP at 1 would set failed
         * instead.
         */
        final boolean match(int keyCode, int position) {
            if (failed) {
                return false;
            }
            // A position past the end also fails the sequence, so the one-key MENU sequence fails
            // for any key other than the first after a reset.
            if (position >= keys.length || keys[position] != keyCode) {
                failed = true;
                return false;
            }
            if (position == keys.length - 1) {
                // Exceptions from the action are printed and swallowed, so the key still counts as
                // a completed match.
                try {
                    action.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }

    private DebugOverlay() {}

    public static DebugOverlay getInstance() {
        return instance;
    }

    /** The full-screen view that messages show in, handed on by the screen in front (PlayActivity). */
    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    /**
     * Advances all sequences by one key press. Only ACTION_DOWN counts, so a press and its release
     * do not use two positions. Example: MENU right after a reset matches at position 0, but UP
     * followed by MENU puts MENU at position 1, where the one-key sequence fails.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        Logger.d("base", "key:" + KeyEvent.keyCodeToString(event.getKeyCode()));
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        long currentTime = SystemClock.elapsedRealtime();
        // 按键间隔超过2s
        if (currentTime - lastKeyTime > 2000) {
            for (KeySequence sequence : sequences) {
                sequence.reset();
            }
            sequencePosition = 0;
        }
        lastKeyTime = currentTime;

        int keyCode = event.getKeyCode();
        for (KeySequence sequence : sequences) {
            // The first completed sequence wins. Later sequences are not tested for this key, and
            // everything restarts at position 0.
            if (sequence.match(keyCode, sequencePosition)) {
                sequencePosition = 0;
                for (KeySequence sequence2 : sequences) {
                    sequence2.reset();
                }
                return true;
            }
        }
        // When nothing completed, the position still moves on, even for a key that failed every
        // sequence. After position maxSequenceLength - 1 (4 with the sequences set up here),
        // matching wraps to 0 and every sequence is reset.
        if (sequencePosition == maxSequenceLength - 1) {
            sequencePosition = 0;
            for (KeySequence sequence : sequences) {
                sequence.reset();
            }
        } else {
            sequencePosition += 1;
        }
        return false;
    }

    public void start() {
        registerListeners();
    }

    /**
     * Builds the sequences before subscribing, so the first key already has something to match.
     */
    protected void registerListeners() {
        setupSequences();
        KeyDispatcher.getInstance().addListener(new KeyDispatcher.Listener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                DebugOverlay.this.handleKeyEvent(event);
                return false;
            }

            @Override
            public boolean onMotionEvent(MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Registration order decides which sequence is tested first, because handleKeyEvent stops at
     * the first completed one. DOWN DOWN UP and DOWN DOWN DOWN share their first two keys, so both
     * stay alive until the third key decides between them.
     */
    private void setupSequences() {
        sequences.clear();
        resetSequences();
        addSequence(AsyncRunner.bind(toggleNetworkDebugUiAction, this),
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT);
        addSequence(AsyncRunner.bind(showScreenInfoAction, this),
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN);
        addSequence(AsyncRunner.bind(showIpAction, this),
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_UP);
        addSequence(AsyncRunner.bind(showCurrentTimeAction, this),
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN);
        // The package bound here is one of the two that openApp lets through even while shortcuts
        // are off. The string id is used for the failure toast.
        addSequence(AsyncRunner.bind(openAppAction, this, "com.dorsazo.autodebug", R.string.debugkey_error_open_autodebug),
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT);
        // Three combinations open device settings: DOWN, ENTER, UP; DOWN, CENTER, UP; and a lone
        // MENU as the first key after a reset.
        addSequence(AsyncRunner.bind(openSettingDeviceInfoAction, this),
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_UP);
        addSequence(AsyncRunner.bind(openSettingDeviceInfoAction, this),
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_UP);
        addSequence(AsyncRunner.bind(openSettingDeviceInfoAction, this),
                KeyEvent.KEYCODE_MENU);
        // Five ENTER presses or five CENTER presses flip shortcutsEnabled. These are the longest
        // sequences, which makes maxSequenceLength 5.
        addSequence(AsyncRunner.bind(toggleShortcutsAction, this),
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_ENTER);
        addSequence(AsyncRunner.bind(toggleShortcutsAction, this),
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER);

        for (KeySequence k : sequences) {
            if (maxSequenceLength < k.keys.length) {
                maxSequenceLength = k.keys.length;
            }
        }
    }

    /**
     * Clears the list and the counters so that setupSequences starts from nothing.
     */
    private void resetSequences() {
        sequences.clear();
        maxSequenceLength = 0;
        sequencePosition = 0;
    }

    private void addSequence(BoundTask<?> action, int... keys) {
        sequences.add(new KeySequence(action, keys));
        if (maxSequenceLength < keys.length) {
            maxSequenceLength = keys.length;
        }
    }

    /**
     * Each action below is a static descriptor bound to this instance through AsyncRunner.bind.
     * Its invoke gets the bound DebugOverlay as self and forwards to the matching private method.
     */
    private static final ModuleQuery<DebugOverlay, Void> toggleNetworkDebugUiAction =
            new ModuleQuery<DebugOverlay, Void>(DebugOverlay.class, "toggleNetworkDebugUi") {
                @Override
                public Void invoke(DebugOverlay self, Invocation invocation) {
                    self.toggleNetworkDebugUi();
                    return null;
                }
            };

    private static final ModuleQuery<DebugOverlay, Void> showScreenInfoAction =
            new ModuleQuery<DebugOverlay, Void>(DebugOverlay.class, "showScreenInfo") {
                @Override
                public Void invoke(DebugOverlay self, Invocation invocation) {
                    self.showScreenInfo();
                    return null;
                }
            };

    private static final ModuleQuery<DebugOverlay, Void> showIpAction =
            new ModuleQuery<DebugOverlay, Void>(DebugOverlay.class, "showIp") {
                @Override
                public Void invoke(DebugOverlay self, Invocation invocation) {
                    self.showIp();
                    return null;
                }
            };

    private static final ModuleQuery<DebugOverlay, Void> showCurrentTimeAction =
            new ModuleQuery<DebugOverlay, Void>(DebugOverlay.class, "showCurrentTime") {
                @Override
                public Void invoke(DebugOverlay self, Invocation invocation) {
                    self.showCurrentTime();
                    return null;
                }
            };

    /**
     * Carries two bound values: the package name in first and the error string id in second. The
     * id is unboxed to int for openApp.
     */
    private static final Callback<DebugOverlay, Void, String, Integer> openAppAction =
            new Callback<DebugOverlay, Void, String, Integer>(DebugOverlay.class, "openApp") {
                @Override
                public Void invoke(DebugOverlay self, ExtraStatePayload<String, Integer> invocation) {
                    self.openApp(invocation.first, unbox(invocation.second));
                    return null;
                }
            };

    private static final ModuleQuery<DebugOverlay, Void> openSettingDeviceInfoAction =
            new ModuleQuery<DebugOverlay, Void>(DebugOverlay.class, "openSettingDeviceInfo") {
                @Override
                public Void invoke(DebugOverlay self, Invocation invocation) {
                    self.openSettingDeviceInfo();
                    return null;
                }
            };

    private static final ModuleQuery<DebugOverlay, Void> toggleShortcutsAction =
            new ModuleQuery<DebugOverlay, Void>(DebugOverlay.class, "toggleShortcuts") {
                @Override
                public Void invoke(DebugOverlay self, Invocation invocation) {
                    self.toggleShortcuts();
                    return null;
                }
            };

    /**
     * Bound to the banner view at posting time. hideIfCurrent ignores it if a newer banner has
     * replaced that view.
     */
    private static final ErrorEvent<DebugOverlay, Void, View> removeTopMsgAction =
            new ErrorEvent<DebugOverlay, Void, View>(DebugOverlay.class, "removeTopMsgView") {
                @Override
                public Void invoke(DebugOverlay self, AsyncResult<View> invocation) {
                    self.hideIfCurrent(invocation.value);
                    return null;
                }
            };

    /**
     * Inflates one row into parent, then one key/value item per pair. The arguments alternate
     * label and value: ("A:", "1", "B:", "2") gives counts 2 and the items A:/1 and B:/2.
     */
    private View createInfoView(ViewGroup parent, String... keyValues) {
        LayoutInflater inflater = LayoutInflater.from(App.getContext());
        ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.top_lines, parent, false);
        // The row is attached before the parity check, so an odd count throws after an empty row
        // is already in parent.
        parent.addView(rowView);

        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("keyValues not match!");
        }

        int counts = keyValues.length / 2;
        for (int i = 0; i < counts; i++) {
            View view = inflater.inflate(R.layout.top_items, rowView, false);
            TextView keyView = view.findViewById(R.id.key);
            keyView.setText(keyValues[i * 2]);
            TextView valView = view.findViewById(R.id.value);
            valView.setText(keyValues[i * 2 + 1]);
            rowView.addView(view);
        }
        return rowView;
    }

    private void showView(View view) {
        // The view's tag holds its running animator. Cancelling it first keeps a new show and an
        // earlier hide from fighting over alpha and scale.
        ObjectAnimator lastAnim = (ObjectAnimator) view.getTag();
        if (lastAnim != null) {
            lastAnim.cancel();
        }

        // Fades in over 400 ms while scaling from 2.5x, undershooting to 0.8x and settling at 1x.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 2.5f, 0.8f, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 2.5f, 0.8f, 1.0f));
        anim.setDuration(400);
        view.setTag(anim);
        anim.start();
    }

    /**
     * Fades out while growing to 3x. When the animation ends, the view is removed only if it is
     * still the current banner and a container exists.
     */
    private void hideView(final View view) {
        ObjectAnimator lastAnim = (ObjectAnimator) view.getTag();
        if (lastAnim != null) {
            lastAnim.cancel();
        }

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 3.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 3.0f));
        anim.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (view == topMsgView && container != null) {
                    container.removeView(view);
                    topMsgView = null;
                }
            }
        });
        anim.setDuration(400);
        view.setTag(anim);
        anim.start();
    }

    private void hideIfCurrent(View view) {
        if (view != topMsgView) {
            return;
        }
        hideView(view);
    }

    /**
     * Removes any existing banner at once without animation, builds the new one in container,
     * animates it in and posts its removal 5000 ms later. container must already be set, because
     * createInfoView adds to it.
     */
    private void showTopMsg(String... keyValues) {
        if (topMsgView != null) {
            container.removeView(topMsgView);
        }
        topMsgView = createInfoView(container, keyValues);
        showView(topMsgView);
        // The task captures this banner's view rather than reading topMsgView when it fires, so a
        // later banner is not cut short.
        dispatcher.postDelayed(AsyncRunner.bind(removeTopMsgAction, this, topMsgView).toTask(), 5000);
    }

    /**
     * Needs shortcuts on and a container. With no screen info yet, it shows a single warning label
     * with an empty value.
     */
    private void showScreenInfo() {
        if (!shortcutsEnabled || container == null) {
            return;
        }
        ScreenInfo2 screenInfo = ScreenManager.getInstance().getScreenInfo();
        if (screenInfo == null) {
            showTopMsg("ScreenInfo not init!!!", "");
            return;
        }
        showTopMsg("ScreenName:", screenInfo.screenName,
                "ScreenId:", String.valueOf(screenInfo.screenId),
                "Env:", screenInfo.env,
                "BindState:", ScreenInfo2.bindStateName(screenInfo.bindState),
                "LinkmvoeState:", ScreenInfo2.linkmoveStateName(screenInfo.linkmoveState),
                "PlayState:", ScreenInfo2.playStateName(screenInfo.playState),
                "PlayerVersion:", "1.4.129[104129]",
                "Orientation:", ScreenInfo2.orientationName(screenInfo.screenOrientation));
    }

    /**
     * For each network interface, lists the first non-loopback address whose text is at most 24
     * characters. Interfaces whose name starts with wlan get the Wi-Fi SSID appended when one is
     * reported.
     */
    private void showIp() {
        if (!shortcutsEnabled) {
            return;
        }
        List<String> kvPairs = new ArrayList<>();

        try {
            WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().length() <= 24) {
                        String intfName = intf.getDisplayName();
                        if (intfName.startsWith("wlan") && wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                                intfName = intfName + " (" + wifiInfo.getSSID() + ")";
                            }
                        }
                        kvPairs.add(intfName + ":");
                        kvPairs.add(inetAddress.getHostAddress());
                        // Only one address per interface is shown.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while enumerating is printed, and any pairs collected up to that point are
            // still shown. With no pairs, a no-network banner appears instead.
            e.printStackTrace();
        }
        if (kvPairs.isEmpty()) {
            showTopMsg("Not network!!!", "");
        } else {
            showTopMsg(kvPairs.toArray(new String[kvPairs.size()]));
        }
    }

    private void showCurrentTime() {
        if (!shortcutsEnabled) {
            return;
        }
        // Hours, minutes and seconds are joined by hyphens, not colons. The fixed English locale
        // keeps digits and layout the same on every device.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH);
        String date = formatter.format(System.currentTimeMillis());
        showTopMsg("CurrentTime:", date);
    }

    private void openApp(String pkg, int errorId) {
        // Returns early only when shortcuts are off and pkg is neither of the two listed packages,
        // so those two open regardless of the flag.
        if (!shortcutsEnabled
                && !"com.dorsazo.autodebug".equals(pkg)
                && !"com.dorsazo.settings".equals(pkg)
        ) {
            return;
        }
        Context context = App.getContext();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
        // With no launchable activity for pkg, the toast shows whatever errorId is. A failed start
        // below shows a toast only for a positive id.
        if (launchIntent == null) {
            showToast(errorId);
            return;
        }
        try {
            context.startActivity(launchIntent);
        } catch (Exception e) {
            if (errorId > 0) {
                showToast(errorId);
            }
        }
    }

    /**
     * Not gated by shortcutsEnabled. Without screen info it still opens settings, passing an empty
     * env and zero ids and bind state.
     */
    private void openSettingDeviceInfo() {
        Log.d("DebugKeyCode", "Enter openSettingDeviceInfo");
        String env = "";
        int bindState = 0;
        long screenId = 0;
        long userId = 0;
        ScreenInfo2 screenInfo = ScreenManager.getInstance().getScreenInfo();
        if (screenInfo != null) {
            env = screenInfo.env;
            bindState = screenInfo.bindState;
            screenId = screenInfo.screenId;
            userId = screenInfo.screenUserId;
        }
        Context context = App.getContext();
        try {
            Bundle bundle = new Bundle();
            bundle.putString("env", env);
            bundle.putLong("screenId", screenId);
            bundle.putLong("userId", userId);
            bundle.putInt("bindState", bindState);
            bundle.putString("versionName", "1.4.129");
            bundle.putString("applicationId", "com.dorsazo.litePlayer.shafa");
            // Explicit class name resolved in this app's context. FLAG_ACTIVITY_NEW_TASK is
            // required because App.getContext is used rather than an activity. Any failure to
            // start becomes a toast.
            Intent intent = new Intent().setClassName(context, "com.dorsazo.settings.SettingsActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            showToast(R.string.debugkey_error_open_settings);
        }
    }

    private void toggleShortcuts() {
        // Flips the flag and always shows the new state as a banner, even when turning shortcuts
        // off.
        shortcutsEnabled = !shortcutsEnabled;
        Context context = App.getContext();
        showTopMsg(
                context.getString(shortcutsEnabled
                        ? R.string.debugkey_enable_shortcuts
                        : R.string.debugkey_disable_shortcuts),
                "");
    }

    private void showToast(int textId) {
        Toast.makeText(App.getContext(), textId, Toast.LENGTH_SHORT).show();
    }

    /** Not gated by shortcutsEnabled: shows NetworkDebugPanel in container, or takes it away. */
    private void toggleNetworkDebugUi() {
        NetworkDebugPanel panel = NetworkDebugPanel.getInstance();
        if (panel.isShown()) {
            panel.hide();
        } else if (container != null) {
            panel.show(container);
        }
    }

}
