package com.dorsazo.settings.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Names the channel of an application id and opens other apps' screens.
 */
public class LaunchHelper {
    /** The channel is the last part of the application id, e.g. "shafa" of com.dorsazo.litePlayer.shafa. */
    public static String getChannelName(String applicationId) {
        if (applicationId == null) return null;
        return applicationId.substring(applicationId.lastIndexOf('.') + 1);
    }

    public static void launch(Context context, String pkg, String cls) {
        Intent intent = new Intent().setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("LaunchHelper", "no activity " + pkg + "/" + cls);
        }
    }
}
