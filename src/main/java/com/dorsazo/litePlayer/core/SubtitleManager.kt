/*
 * Holds the current marquee subtitle settings and tells listeners when they change. Screen info
 * from ScreenClient, read at init and through screenListener, causes the raw screen JSON to be
 * parsed on the background loop. The result is posted to the main loop, where showSubtitle or
 * hideSubtitle updates the fields and calls every listener. Listener registration asserts the main
 * thread, matching where notifications run. A single instance is created lazily.
 */
package com.dorsazo.litePlayer.core

import android.content.Context
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.ObserverList
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.QuaternaryTask as KotlinClosure4
import com.dorsazo.bindscreen.banner.BrandUtils
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.screen.ScreenClient
import com.dorsazo.screen.ScreenListener
import org.json.JSONObject

/**
 * Subtitle information manager.
 */

class SubtitleManager private constructor() {

    private val listeners = ObserverList<Listener>()

    /** The screen orientation */
    private var orientation = 1
    /**
     * Set to 1 at init when BrandUtils.upSideDown is true, else 0; it is combined with orientation
     * to pick the margin.
     */
    private var upsideDown = 0
    /** Current subtitle */
    var text = ""
        private set
    /** Current subtitle font size */
    var fontSize = 34
        private set
    /** Current subtitle speed */
    var speed = 6
        /**
         * loadSubtitle falls back to 5 rather than 6, so this default only holds until the first
         * subtitle is shown.
         */
        private set
    /** Current subtitle placement, derived from the marquee direction */
    var margin = 4
        private set

    private val screenListener = object : ScreenListener {
        override fun onScreenInfo(info: ScreenInfo, apiStr: String) {
            orientation = info.orientation
            // Orientation is updated on every info event, but the subtitle is reloaded only while
            // the screen is bound.
            if (info.bind) { reloadSubtitle() }
        }

        override fun onState(state: ScreenState) {

        }
    }

    interface Listener {
        fun onSubtitleShown(text: String, fontSize: Int, margin: Int, speed: Int)
        fun onSubtitleHidden()
    }

    fun init(context: Context) {
        upsideDown = if (BrandUtils.upSideDown) 1 else 0
        val client = ScreenClient.instance
        client.addListener(screenListener)
        // With no screen info yet, nothing is loaded now; the listener added above still reloads
        // once bound info arrives.
        val screenInfo = client.getScreenInfo() ?: return
        orientation = screenInfo.orientation
        reloadSubtitle()
    }

    fun addListener(listener: Listener): Boolean {
        DeviceUtils.assertMainThread()
        return this.listeners.add(listener)
    }

    fun removeListener(listener: Listener): Boolean {
        DeviceUtils.assertMainThread()
        return this.listeners.remove(listener)
    }

    private fun reloadSubtitle() {
        // Reading and parsing the screen string happen on the background loop, never on the
        // caller's thread.
        App.bgLoop.postTask(KotlinClosure0(::loadSubtitle))
    }

    private fun loadSubtitle() {
        // Each missing level returns without posting anything, so the previously shown subtitle
        // stays as it is.
        val screenInfoRawData = ScreenClient.instance.getScreenStr() ?: return
        val json = JSONObject(screenInfoRawData)
        val dataArray = json.optJSONArray("data") ?: return
        if (dataArray.length() <= 0) { return }
        val data = dataArray.optJSONObject(0) ?: return
        val deployInfo = data.optJSONObject("deploy_info") ?: return
        // A missing or non-1 marquee_flag posts a hide instead of a show.
        if (deployInfo.optInt("marquee_flag") == 1) {
            val marqueeConfig = deployInfo.optJSONObject("marquee_config") ?: return
            val direction = marqueeConfig.optString("direction")
            val content = marqueeConfig.optString("content") ?: return
            // An empty font_size becomes "34"; a non-numeric value makes the parseInt call below
            // throw on the background loop.
            val fontSize = marqueeConfig.optString("font_size").ifEmpty { "34" }
            var speed = 5
            // "slow" gives 3 and "fast" gives 8; any other value keeps 5.
            marqueeConfig.optString("speed")?.also {
                if ("slow" == it) { speed = 3 }
                else if ("fast" == it) { speed = 8 }
            }

            // For example, with upsideDown 0, orientation 2 and direction "up", the third branch
            // applies and the margin is 3.
            var margin = 3
            if (upsideDown == 0 && (orientation == 1 || orientation == 3)) {
                margin = if ("up" == direction) 0 else 1
            } else if (upsideDown != 0 && (orientation != 1 && orientation != 3)) {
                margin = if ("up" == direction) 0 else 1
            } else if (upsideDown != 0 || !BrandUtils.upSideDown) {
                margin = if ("up" == direction) 3 else 2
            } else {
                margin = if ("up" == direction) 0 else 1
            }

            val updater = KotlinClosure4(::showSubtitle, content, Integer.parseInt(fontSize), margin, speed)
            // The show is posted to the main loop, so the fields and listener calls change only on
            // that thread.
            App.mainLoop.postTask(updater)
        } else {
            val stopper = KotlinClosure0(::hideSubtitle)
            App.mainLoop.postTask(stopper)
        }
    }

    /**
     * The fields are assigned before listeners are called, so a listener reading the properties
     * sees the new values.
     */
    private fun showSubtitle(content: String, fontSize: Int, margin: Int, speed: Int) {
        this.text = content
        this.fontSize = fontSize
        this.margin = margin
        this.speed = speed
        for (listener in listeners) {
            listener.onSubtitleShown(content, fontSize, margin, speed)
        }
    }

    private fun hideSubtitle() {
        // Margin 4 marks the hidden state; text, fontSize and speed keep their last shown values.
        this.margin = 4
        for (listener in listeners) {
            listener.onSubtitleHidden()
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first access still creates one
         * instance.
         */
        private val instanceHolder = lazy { SubtitleManager() }
        val instance: SubtitleManager
            get() = instanceHolder.value
    }
}
