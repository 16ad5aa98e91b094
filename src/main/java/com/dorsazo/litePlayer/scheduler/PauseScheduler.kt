/*
 * Mirrors ScreenManager's play state into scheduling. Its listener is registered from onStart to
 * onStop. The listener, start, ok changes and item event 7 all call dispatchPauseState. That
 * method acts only when okToPlay is true and the state differs from lastState. State 1 releases
 * the slot through resetInfo("cmd-start"), and any other state schedules a DefaultItem tagged
 * "cmd-stop".
 */
package com.dorsazo.litePlayer.scheduler

import ashy.earl.player.PlayScheduler
import ashy.earl.player.PlayerItem
import ashy.earl.player.ScheduleInfo
import com.dorsazo.litePlayer.item.DefaultItem
import com.dorsazo.player.playback.ScreenManager

class PauseScheduler : PlayScheduler("PauseScheduler") {
    companion object

    private val screenManager = ScreenManager.getInstance()
    /**
     * Starts at 0, so an initial screen state of 0 schedules nothing until the state changes.
     */
    private var lastState = 0
    private val pauseListener = ScreenManager.PlayStateListener {
        dispatchPauseState()
    }

    override fun onStart() {
        screenManager.addPlayStateListener(pauseListener)
        dispatchPauseState()
    }

    override fun onStop() {
        screenManager.removePlayStateListener(pauseListener)
    }

    override fun onOkChanged(ok: Boolean, info: ScheduleInfo?) {
        dispatchPauseState()
    }

    override fun onItemEvent(item: PlayerItem<*>, event: Int, payload: Any?) {
        when (event) {
            7 -> {
                dispatchPauseState()
            }
        }
    }

    private fun dispatchPauseState() {
        // lastState is not updated here, so a change seen while not ok is applied on a later call,
        // such as onOkChanged.
        if (!okToPlay) {
            return
        }
        val newState = screenManager.playState
        // Repeated notifications with the same state neither reschedule nor reset.
        if (lastState == newState) {
            return
        }
        lastState = newState
        if (newState == 1) {
            resetInfo("cmd-start")
        } else {
            schedule(DefaultItem())
                .setStartMode(2)
                .setStopMode(3)
                .setExtra("cmd-stop").play("cmd-stop")
        }
    }

    override fun dump(saveTo: StringBuilder, pre: String) {
        when {
            currentInfo != null -> saveTo.append(pre).append("[+]DefaultItem\n")
            nextInfo != null -> saveTo.append(pre).append("[-]DefaultItem\n")
            else ->saveTo.append(pre).append("No item\n")
        }
    }
}
