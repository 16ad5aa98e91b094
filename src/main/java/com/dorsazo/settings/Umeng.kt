/*
 * Wraps event reporting behind a lazily created shared instance. Construction takes the
 * application context and makes the setup calls in a fixed order. Each report method then logs the
 * event, packs its arguments into a string map and passes that map with an event name to the same
 * call.
 */
package com.dorsazo.settings

import android.content.Context
import android.util.Log
import ashy.earl.app.App
import com.dorsazo.settings.util.LaunchHelper

class Umeng {
    private val context: Context

    /**
     * Setup runs during construction, so the first access to instance performs it before any
     * report goes out.
     */
    init {
        this.context = App.context
        com.f.b.a_2.a(App.isDebug)
        com.f.b.a_2.a(this.context, "YOUR_UMENG_APP_KEY", LaunchHelper.getChannelName(App.pkg), 2, null)

        com.f.a.c_2.a(context, com.f.a.c_2.a_2.E_UM_NORMAL)
        com.f.a.c_2.a(true)
        com.f.a.c_2.a(this.context)
    }

    fun reportOpen(name: String) {
        Log.d("Umen", "reportOpen $name")
        val map = mapOf("name" to name)
        com.f.a.c_2.a(this.context, "open", map)
    }

    fun reportItemPlay(itemType: String, scheduleType: String, isHorizontal: Boolean) {
        Log.d("Umen", "reportItemPlay itemType=${itemType}, scheduleType=${scheduleType}, isHorizontal=$isHorizontal")
        // The flag is sent as text: true becomes "horizontal" and false becomes "vertical".
        val map = mapOf("itemType" to itemType, "type" to scheduleType, "horizontal" to if (isHorizontal) {"horizontal"} else {"vertical"})
        com.f.a.c_2.a(this.context, "itemPlay", map)
    }

    companion object {

        /**
         * SYNCHRONIZED makes concurrent first accesses build a single instance, so the init setup
         * runs once for it.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Umeng()
        }
    }
}
