/*
 * Shows a grid of settings entries and opens the matching screen when one is tapped, forwarding
 * the version name and application id that arrived in its own launch extras. The grid is filled
 * once, in a pre-draw callback, because each cell's minimum height is derived from the grid's
 * measured height. Each entry carries a numeric action code, and the click listener maps that code
 * to an activity through launchActivity. A fling listener adds two gestures: a long rightward
 * swipe closes the screen, and a long upward swipe opens the terminal state screen.
 */
package com.dorsazo.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import com.dorsazo.settings.core.ToolbarAdapter;
import com.dorsazo.settings.ui.AboutActivity;
import com.dorsazo.settings.ui.BaseSettingsActivity;
import com.dorsazo.settings.ui.DiagnosticActivity;
import com.dorsazo.settings.ui.LogCollectActivity;
import com.dorsazo.settings.ui.NetworkDiagnosisActivity;
import com.dorsazo.settings.ui.ParameterActivity;
import com.dorsazo.settings.ui.TerminalStateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置活动
 */
public class SettingsActivity extends BaseSettingsActivity {
    private ToolbarAdapter adapter;
    private String versionName;
    private String applicationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Extras may be absent; then both fields stay null and are forwarded as null to the
        // parameter and about screens.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            versionName = args.getString("versionName");
            applicationId = args.getString("applicationId");
        }

        final GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removing itself first makes the setup run on the first draw only; by then layout
                // has run, so getHeight returns the real height rather than 0.
                gridView.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = gridView.getHeight();

                // Grid order follows this list, not the codes, so 300 sits before 200. The codes
                // must match the branches in onItemClick below.
                List<ToolbarAdapter.MenuItem> items = new ArrayList<>();
                items.add(new ToolbarAdapter.MenuItem(
                        100, getString(R.string.wifi_setting_text), R.drawable.wifi));
                items.add(new ToolbarAdapter.MenuItem(
                        300, getString(R.string.diagnosis_setting_text), R.drawable.disgin));
                items.add(new ToolbarAdapter.MenuItem(
                        200, getString(R.string.parameter_setting_text), R.drawable.param));
                items.add(new ToolbarAdapter.MenuItem(
                        350, getString(R.string.parameter_log_collect), R.drawable.param));
                items.add(new ToolbarAdapter.MenuItem(
                        400, getString(R.string.about_machie_text), R.drawable.about));
                // Half the grid height becomes each cell's minimum height; for example, a 600 px
                // grid gives cells of at least 300 px.
                adapter = new ToolbarAdapter(getApplicationContext(), items, height / 2);
                adapter.setOnItemClickListener(new ToolbarAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int action) {
                        if (action == 100) {
                            launchActivity(NetworkDiagnosisActivity.class, null);
                        } else if (action == 200) {
                            Bundle bundle = new Bundle();
                            bundle.putString("applicationId", applicationId);
                            launchActivity(ParameterActivity.class, bundle);
                        } else if (action == 300) {
                            launchActivity(DiagnosticActivity.class, null);
                        } else if (action == 350) {
                            launchActivity(LogCollectActivity.class, null);
                        } else if (action == 400) {
                            Bundle bundle = new Bundle();
                            bundle.putString("versionName", versionName);
                            bundle.putString("applicationId", applicationId);
                            launchActivity(AboutActivity.class, bundle);
                        }
                    }
                });
                gridView.setAdapter(adapter);
                // Returning true lets this first frame be drawn.
                return true;
            }
        });

        // Assigns the gesture detector field held by the base activity.
        this.gestureDetector = new GestureDetector(this, new FlingGestureListener());
    }

    private void launchActivity(Class activity, Bundle args) {
        Intent intent = new Intent(this, activity);
        // A null bundle means the target starts without extras.
        if (args != null) intent.putExtras(args);
        startActivity(intent);
    }

    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Thresholds are pixel distances between the start and end touch points, and both
            // checks run. A fling from (100,900) to (700,300) passes both, so it closes this
            // screen and opens the terminal screen.
            if (e2.getX() - e1.getX() > 500) {
                finish();
            }
            if (e1.getY() - e2.getY() > 500) {
                startActivity(new Intent(SettingsActivity.this, TerminalStateActivity.class));
            }
            // Reports the fling as handled even when neither threshold is passed.
            return true;
        }
    }
}
