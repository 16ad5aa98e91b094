/*
 * Handles the boot-completed broadcast. If the settings store reports auto boot as enabled, it
 * launches the playback activity in a new task. A null intent, any other action or a disabled flag
 * returns without doing anything.
 */
package com.dorsazo.litePlayer.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ashy.earl.retry.Logger
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.settings.SettingsStore

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Logger.debug("BootReceiver", "Boot receive...")
        if (intent == null) {
            return
        }
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        val flag = SettingsStore.getInstance(context).isAutoBoot()
        Logger.debug("BootReceiver", "Boot receive flag =${flag}")
        if (!flag) {
            return
        }
        val intent = Intent(context, PlayActivity::class.java)
        // A broadcast receiver has no activity task of its own, so the new-task flag is required
        // to start an activity from this context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
