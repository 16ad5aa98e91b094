package com.dorsazo.settings.ui;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.dorsazo.settings.R;
import com.dorsazo.settings.util.ChannelInfo;

/**
 * The terminal's state: the app's version and id (as About hands them on), the device model and
 * its IP address.
 */
public class TerminalStateActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_state);
        Bundle extras = getIntent().getExtras();
        String versionName = extras == null ? null : extras.getString("versionName");
        String applicationId = extras == null ? null : extras.getString("applicationId");
        ((TextView) findViewById(R.id.state_text)).setText("Version: " + versionName + "\nApplication: "
                + applicationId + "\nModel: " + Build.MODEL + "\nIP: " + ChannelInfo.getIp());
    }
}
