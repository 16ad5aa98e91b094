package com.dorsazo.server.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import ashy.earl.app.App

/**
 * Holds the screen in an orientation (1..4, as in ScreenInfo) while it is on top; Tx3288Rotator
 * starts it when the display did not follow the rotation it set.
 */
class RotateActivity : Activity() {
    companion object {
        @JvmStatic
        fun start(orientation: Int) {
            val intent = Intent(App.context, RotateActivity::class.java)
            intent.putExtra("orientation", orientation)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            App.context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = when (intent.getIntExtra("orientation", 1)) {
            2 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            3 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            4 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }
}
