package com.dorsazo.player.core.playback

import ashy.earl.retry.Logger

/** Records each section that starts playing: what it is, its page and how long it took to load. */
object PlaybackReporter {
    @JvmStatic
    fun report(id: Long, name: String?, scheduleId: Long, type: String?, pageUrl: String?,
               duration: Float, loadSeconds: Float) {
        Logger.info("playback", "PlaybackReporter~ play %s[%d] of schedule %d (%s), page:%s, duration:%.1fs, loaded in %.2fs",
            name, id, scheduleId, type, pageUrl, duration, loadSeconds)
    }
}
