/*
 * Handles a Handler message by checking whether a specific TV package is installed and, if so,
 * whether its activity is on top of the running task. When it is, or no top activity is reported,
 * it shows a toast and restarts this app's play activity to bring it back in front. Every path
 * returns true, so the message always counts as handled.
 */
package com.dorsazo.player.compat;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ashy.earl.app.App;

public class SkyworthBugLauncherHandler extends DefaultCompat implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
        Context context = App.getContext();
        PackageManager pm = context.getPackageManager();
        try {
            // Only checks that the package exists; when it is missing nothing else is done.
            pm.getPackageInfo("com.skyworth.tvos.tv", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SkyworthCompatible", "Skyworth bug launcher not found, ignore this...");
            return true;
        }
        // Reads only the first running task, whose top activity decides whether the display is
        // covered.
        ComponentName topActivity =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningTasks(1).get(0).topActivity;
        // A null top activity is treated the same as being covered, so the play activity is
        // relaunched then too.
        if (topActivity == null || "com.skyworth.tvos.tv".equals(topActivity.getPackageName())) {
            Toast.makeText(context, "Display cover by skyworth bug launcher, reording...", Toast.LENGTH_SHORT).show();
            Log.d("SkyworthCompatible", "Display cover by skyworth bug launcher, reording...");
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not an Activity; FLAG_ACTIVITY_SINGLE_TOP reuses an existing top instance
            // instead of stacking a new one.
            Intent intent = new Intent().setClassName(context.getPackageName(), "com.dorsazo.player.app.PlayActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Log.d("SkyworthCompatible", "Top application is not skyworth bug launcher, ignore this...");
        }
        return true;
    }
}
