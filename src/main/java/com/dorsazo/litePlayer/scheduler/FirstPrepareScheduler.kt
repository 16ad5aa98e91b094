/*
 * Schedules one DefaultItem with modes 2 and 3, tagged "first-prepare", when the scheduler starts,
 * and never schedules again. Ok changes and stop are ignored. Item event 7 or 4 gives the slot up
 * through resetInfo, with reasons "item-error" and "let-other-go". dump reports [+], [-] or "No
 * item" from currentInfo and nextInfo.
 */
package com.dorsazo.litePlayer.scheduler

import ashy.earl.player.PlayScheduler
import ashy.earl.player.PlayerItem
import ashy.earl.player.ScheduleInfo
import com.dorsazo.litePlayer.item.DefaultItem

class FirstPrepareScheduler : PlayScheduler("FirstPrepareScheduler") {
    companion object {}

    override fun onStart() {
        schedule(DefaultItem())
            .setStartMode(2)
            .setStopMode(3)
            .setExtra("first-prepare").play("first-prepare")
    }

    override fun onStop() {
    }

    override fun onOkChanged(ok: Boolean, info: ScheduleInfo?) {
    }


    override fun onItemEvent(item: PlayerItem<*>, event: Int, payload: Any?) {
        // Events other than 7 and 4 leave the scheduled item in place.
        when (event) {
            7 -> {
                resetInfo("item-error")
            }
            4 -> {
                resetInfo("let-other-go")
            }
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
