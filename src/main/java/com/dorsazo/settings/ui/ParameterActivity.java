/*
 * Shows three two-value settings rows (content update mode, auto boot and an optional auto-open
 * row) and flips whichever row is focused when the left or right D-pad key is pressed. Content
 * mode and auto boot are loaded from SettingsStore in onCreate and written back on each flip.
 * Auto-open is held only in memory; switching it on launches a timer-switch screen in another
 * package. The auto-open row is shown only for one specific applicationId extra.
 */
package com.dorsazo.settings.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ashy.earl.retry.Logger;

import com.dorsazo.settings.R;
import com.dorsazo.settings.SettingsStore;

public class ParameterActivity extends BaseSettingsActivity {
    /**
     * Default replaced by the stored decode mode in onCreate.
     */
    private int mode = 5001;
    private boolean masterMode = true;
    private boolean autoBootEnabled;
    private String applicationId;
    /**
     * Not loaded from the store, so it starts false each time the activity is created.
     */
    private boolean autoOpenEnabled;


    private TextView contentValue;
    private TextView autoBootValue;
    private TextView autoOpenValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // With no extras, applicationId stays null; the literal-first equals below then returns
        // false and the auto-open row is hidden.
        if (null != bundle) {
            applicationId = bundle.getString("applicationId");
        }
        setContentView(R.layout.activity_parameter);

        SettingsStore store = SettingsStore.getInstance(this);
        mode = store.getDecodeMode();
        autoBootEnabled = store.isAutoBoot();
        masterMode = store.isContentUpdateProgress();

        View contentUpProgressView = findViewById(R.id.itemContentUpProgress);
        final TextView title = (TextView)contentUpProgressView.findViewById(R.id.tvTitle);
        final String contentTile = getString(R.string.content_tip);
        title.setText(contentTile);
        contentValue = (TextView)contentUpProgressView.findViewById(R.id.tvCaption);
        // Both rows reuse the master and slave strings as their on and off captions.
        contentValue.setText(getString(masterMode ? R.string.master: R.string.slave));

        View autoBootView = findViewById(R.id.itemAutoBoot);
        final TextView title1 = (TextView)autoBootView.findViewById(R.id.tvTitle);
        title1.setText(getString(R.string.auto_boot));
        autoBootValue = (TextView)autoBootView.findViewById(R.id.tvCaption);
        autoBootValue.setText(getString(autoBootEnabled ? R.string.master: R.string.slave));

        View autoOpenView = findViewById(R.id.itemAutoOpen);
        if("com.dorsazo.litePlayer.maoxinyuan".equals(applicationId)) {
            final TextView title2 = (TextView) autoOpenView.findViewById(R.id.tvTitle);
            title2.setText(getString(R.string.auto_open));
            autoOpenValue = (TextView) autoOpenView.findViewById(R.id.tvCaption);
            autoOpenValue.setText(getString(R.string.slave));
            autoOpenView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space in the layout, unlike GONE.
            autoOpenView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        View selectedView = getWindow().getDecorView().findFocus();
        // -1 matches no row id, so keys pressed with nothing focused change nothing.
        int selectedViewID = -1;
        if (selectedView != null) {
            selectedViewID = selectedView.getId();
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (selectedViewID == R.id.itemAutoBoot) {
                    toggleAutoBoot();
                } else if (selectedViewID == R.id.itemContentUpProgress) {
                    toggleMaster();
                } else if (selectedViewID == R.id.itemAutoOpen) {
                    toggleAutoOpen();
                }
                break;
            }
            // Each setting has only two values, so right flips exactly as left does.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (selectedViewID == R.id.itemAutoBoot) {
                    toggleAutoBoot();
                } else if (selectedViewID == R.id.itemContentUpProgress) {
                    toggleMaster();
                } else if (selectedViewID == R.id.itemAutoOpen) {
                    toggleAutoOpen();
                }
                break;
            }
            default:
                break;
        }
        // The key is passed to super afterwards, so toggling does not consume it.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Flips content mode, refreshes its caption and persists the new value straight away.
     */
    private void toggleMaster() {
        masterMode = !masterMode;
        contentValue.setText(getString(masterMode ? R.string.master: R.string.slave));
        SettingsStore store = SettingsStore.getInstance(this);
        store.setContentUpdateProgress(masterMode);
    }

    private void toggleAutoBoot() {
        if (autoBootEnabled) {
            autoBootEnabled = false;
        } else {
            autoBootEnabled = true;
        }
        autoBootValue.setText(getString(autoBootEnabled ? R.string.master: R.string.slave));
        // Logged before the new value is written to the store.
        Logger.log("ParamsActivity", "flipAutoBoot = " + autoBootEnabled);
        SettingsStore store = SettingsStore.getInstance(this);
        store.setAutoBoot(autoBootEnabled);
        return;
    }

    private void toggleAutoOpen() {
        // Each press flips the flag, but only the switch to on launches the other screen;
        // switching off just changes the caption.
        if (autoOpenEnabled) {
            autoOpenEnabled = false;
        } else {
            autoOpenEnabled = true;
        }
        autoOpenValue.setText(autoOpenEnabled ? "点确定就开" : "前去设置");
        if(autoOpenEnabled) {
            try {
                // open the external timer switch settings screen
                Intent i = new Intent();
                // NEW_TASK plus REORDER_TO_FRONT brings a running instance of the target activity
                // forward rather than stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClassName("com.showame.setting", "com.showame.setting.activity.TimerSwitchActivity");
                startActivity(i);
            } catch (ActivityNotFoundException intentFailed) {
                Logger.logFormat("ParameterActivity", "~ %s intent activity no find ", "flipAutoOpen");
            } catch (SecurityException securityException) {
                Logger.logFormat("ParameterActivity", "~ %s  intent activity security ex ", "flipAutoOpen");
            }
        }
    }
}
