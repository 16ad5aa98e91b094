/*
 * Log collection screen: a check button asks the LogCollector for a USB root and shows the collect
 * button only when one is found, and the collect button starts collection. Status strings from the
 * collector are written into the tip text through a listener set in onCreate, and the collector's
 * USB receiver is unregistered in onDestroy.
 */
package com.dorsazo.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsazo.settings.R;
import com.dorsazo.settings.core.LogCollector;

/**
 * 日志收集界面
 */

public class LogCollectActivity extends Activity implements View.OnClickListener {
    private LogCollector logCollector;
    private TextView tipText;
    private Button logButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logcollect);
        logCollector = new LogCollector();
        // Each status string the collector reports replaces the tip text.
        logCollector.setStatusListener(new LogCollector.StatusListener() {
            @Override
            public void onStatus(String status) {
                tipText.setText(status);
            }
        });
        tipText = (TextView) findViewById(R.id.textTip);
        findViewById(R.id.icon).setOnClickListener(this);
        findViewById(R.id.pager_title).setOnClickListener(this);

        Button button = (Button) findViewById(R.id.btn_uCheck);
        button.setOnClickListener(this);
        // Remote-control focus: right goes to detail_process, up to the log-collect button.
        button.setNextFocusRightId(R.id.detail_process);
        button.setNextFocusUpId(R.id.btn_logCollect);

        logButton = (Button) findViewById(R.id.btn_logCollect);
        logButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.icon || id == R.id.pager_title) {
            finish();
        } else if (id == R.id.btn_uCheck) {
            // INVISIBLE hides the collect button but keeps its space in the layout, so the layout
            // does not shift when it appears.
            if (logCollector != null && (logCollector.getUsbRoot() != null)) {
                Log.d("LogCollectActivity", "onClick usb have path = [" + logCollector.getUsbRoot() + "]");
                logButton.setVisibility(View.VISIBLE);
            } else {
                logButton.setVisibility(View.INVISIBLE);
            }
        } else if (id == R.id.btn_logCollect) {
            if (logCollector != null) {
                logCollector.startCollect();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logCollector != null) {
            // Unregistered when the screen is destroyed.
            logCollector.unregisterUsbReceiver();
        }
    }
}
