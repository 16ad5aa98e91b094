/*
 * Schedules a DefaultItem with start mode 2 and stop mode 3 in three situations, each tagged with
 * its own extra and play reason. It schedules on start ("prepare"), when ok turns true while the
 * scheduler is not active ("okToPlay"), and on item event 7 while not active ("itemError"). onStop
 * does nothing, and dump prints one line from currentInfo and nextInfo.
 */
package com.dorsazo.litePlayer.scheduler

import ashy.earl.player.PlayScheduler
import ashy.earl.player.PlayerItem
import ashy.earl.player.ScheduleInfo
import com.dorsazo.litePlayer.item.DefaultItem

class FallbackScheduler : PlayScheduler("FallbackScheduler") {
    companion object {}

    override fun onStart() {
        schedule(DefaultItem())
            .setStartMode(2)
            .setStopMode(3)
            .setExtra("prepare").play("prepare")
    }

    override fun onStop() {
    }

    override fun onOkChanged(ok: Boolean, info: ScheduleInfo?) {
        if (ok) {
            // Only an ok change to true, while isActive() is false, schedules another item here.
            if (!isActive()) {
                schedule(DefaultItem())
                    .setStartMode(2)
                    .setStopMode(3)
                    .setExtra("okToPlay").play("okToPlay")
            }
        }
    }

    override fun onItemEvent(item: PlayerItem<*>, event: Int, payload: Any?) {
        when (event) {
            7 -> {
                // When already active, event 7 leaves the schedule untouched.
                if (isActive()) {
                    return
                }
                schedule(DefaultItem())
                    .setStartMode(2)
                    .setStopMode(3)
                    .setExtra("itemError").play("itemError")
            }
        }
    }

    override fun dump(saveTo: StringBuilder, pre: String) {
        when {
            // currentInfo is checked first, so when both infos are set only the [+] line is
            // written.
            currentInfo != null -> saveTo.append(pre).append("[+]DefaultItem\n")
            nextInfo != null -> saveTo.append(pre).append("[-]DefaultItem\n")
            else ->saveTo.append(pre).append("No item\n")
        }
    }
}
