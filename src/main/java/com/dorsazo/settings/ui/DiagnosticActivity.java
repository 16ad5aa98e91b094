/*
 * Runs a self-check when the auto-diagnostic button is pressed and streams its findings into a
 * text log. A listed conflicting package that is installed ends the check at once with a failure.
 * Otherwise the stored player schedule container is handed through AsyncRunner to initCallback,
 * which calls onInitResult; that method logs cache completeness for the lite_player cache, then
 * the signature flag of each snap, and shows success or failure. Only the snap flags decide the
 * final result; cache findings are logged but do not change it.
 */
package com.dorsazo.settings.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ashy.earl.cache.core.CacheManager;
import ashy.earl.cache.core.CacheStore;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.player_normal.model.PlayerCodecs;
import ashy.earl.player_normal.model.PlayerConfig;
import ashy.earl.player_normal.model.Schedule;
import ashy.earl.player_normal.model.ScheduleContainer;

import com.dorsazo.server.client.SettingsStore;
import com.dorsazo.settings.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagnosticActivity extends Activity implements View.OnClickListener {
    /**
     * Presence of any of these packages counts as an install-environment conflict in
     * runDiagnostic.
     */
    private static String[] conflictPackages = new String[] {
        "com.dorsazo.server", "com.dorsazo.player",
    };
    /**
     * Nothing clears this builder, so each press of the diagnostic button appends to the log of
     * earlier runs.
     */
    private final StringBuilder logBuilder = new StringBuilder();
    private TextView processText;
    private TextView completionText;
    private ObjectAnimator alphaAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic);

        processText = (TextView) findViewById(R.id.process);
        completionText = (TextView) findViewById(R.id.textCompletion);

        // Fades the completion text from opaque to transparent and back each second, repeating
        // until cancelled; showResult starts it on failure and cancels it on success.
        alphaAnimator = ObjectAnimator.ofFloat(completionText, "alpha", 1f, 0f, 1f);
        alphaAnimator.setDuration(1000);
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        findViewById(R.id.icon).setOnClickListener(this);
        findViewById(R.id.pager_title).setOnClickListener(this);

        Button button = (Button) findViewById(R.id.auto_diagnostic);
        button.setOnClickListener(this);
        // Sets remote-control focus moves from the diagnostic button: right goes to
        // detail_process, up to storage_diagnostic.
        button.setNextFocusRightId(R.id.detail_process);
        button.setNextFocusUpId(R.id.storage_diagnostic);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.icon || id == R.id.pager_title) {
            finish();
        } else if (id == R.id.auto_diagnostic) {
            runDiagnostic();
        }
    }

    private void appendLog(String message) {
        logBuilder.append(message).append("\n");
        // The whole accumulated text is set again after each append, so the view always shows
        // every line so far.
        processText.setText(logBuilder.toString());
    }

    private void showResult(boolean success) {
        if (success) {
            alphaAnimator.cancel();
            // Cancelling can stop the fade at a partial alpha, so the text is made fully opaque
            // again.
            completionText.setAlpha(1f);
            completionText.setTextColor(Color.WHITE);
            completionText.setText(getString(R.string.test_success));
        } else {
            completionText.setTextColor(Color.RED);
            completionText.setText(getString(R.string.test_failed));
            alphaAnimator.start();
        }
    }


    /**
     * Maps each installed package name to its version name; runDiagnostic only checks the keys.
     */
    Map<String,String> getInstalledPackages() {
        final Map<String, String> packages = new HashMap<>();
        final List<PackageInfo> pgs = getPackageManager().getInstalledPackages(0);
        for (PackageInfo p : pgs) {
            packages.put(p.packageName, p.versionName);
        }
        return packages;
    }

    private void runDiagnostic() {
        Map<String,String> installedPackages = getInstalledPackages();
        // The first conflicting package found stops the check before any cache or signature step
        // runs.
        for (String pkg : conflictPackages) {
            if (installedPackages.containsKey(pkg)) {
                appendLog(getString(R.string.install_env_tip));
                showResult(false);
                return;
            }
        }
        appendLog(getString(R.string.install_env_check));
        // check that cached files are complete and signatures are normal
        AsyncRunner.bind(initCallback, this).onResult(SettingsStore.getInstance().get("litePlayer_play_task",
                SettingsStore.getInstance().typeOf(PlayerCodecs.SCHEDULE_CONTAINER)), null);
    }

    /**
     * Static, so the callback object holds no activity; the activity comes in as context and both
     * payload values are passed to onInitResult.
     */
    private static final Callback<DiagnosticActivity, Void, ScheduleContainer, Throwable> initCallback =
            new Callback<DiagnosticActivity, Void, ScheduleContainer, Throwable>(DiagnosticActivity.class, "didInit") {
                @Override
                public Void invoke(DiagnosticActivity context, ExtraStatePayload<ScheduleContainer, Throwable> payload) {
                    context.onInitResult(payload.first, payload.second);
                    return null;
                }
            };


    private void onInitResult(ScheduleContainer result, Throwable error) {
        if (error != null) {
            // A request error aborts before any cache or signature text is written, and showResult
            // never runs.
            throw new RuntimeException(error);
        }
        boolean succeed = true;

        // Missing or empty entries only log the empty-cache line and leave succeed true.
        List<CacheStore.CacheEntry> list = CacheManager.getInstance().getCache("lite_player").getEntries();
        if (null == list || list.isEmpty()) {
            appendLog(getString(R.string.section_cache_null) + " \n");
        } else {
            int noCacheCount = 0;
            // Each entry not cached under "lite_player" is logged by name and counted; one or more
            // gives the nocache summary, none gives the normal summary.
            for (CacheStore.CacheEntry entry : list) {
                if (!entry.isCached("lite_player")) {
                    noCacheCount++;
                    appendLog(getString(R.string.section_cache_ex) + entry.getName() + "   \n");
                }
            }
            if (noCacheCount > 0) {
                appendLog(getString(R.string.section_cache_nocache) + "  \n");
            } else {
                appendLog(getString(R.string.section_cache_normal) + " \n");
            }
        }
        if (null != result && null != result.schedules && !result.schedules.isEmpty()) {
            // The count shown is from the first schedule only, though the loop below checks the
            // snaps of all schedules; for schedules with 3 and 2 snaps the header shows < 3 >.
            int snapCount = result.schedules.get(0).snaps != null ? result.schedules.get(0).snaps.size() : 0;
            appendLog(getString(R.string.section_cont) + "  < " + snapCount + " >   \n");
            for (Schedule schedule : result.schedules) {
                if (null == schedule.snaps) {
                    continue;
                }
                for (PlayerConfig snap : schedule.snaps) {
                    // Any flag other than 1 marks the snap as a signature error and makes the
                    // whole run fail.
                    if (snap.snapOssFlag != 1) {
                        Log.w("DiagnosticActivity", "snap_oss_flag = " + snap.snapOssFlag
                                + ", bigTplSnap=" + snap.bigTplSnap);
                        appendLog(getString(R.string.section_sign_ex)
                                + " :" + snap.name + "  \n");
                        succeed = false;
                    } else {
                        appendLog(getString(R.string.section_sign_normal) + snap.name);
                    }
                }
            }
        } else {
            // With no schedules there are no snaps to check, so succeed stays true and success is
            // shown.
            appendLog(getString(R.string.section_cache_null));
        }
        showResult(succeed);
    }
}
