package ashy.earl.task

import android.os.SystemClock

/**
 * The record of a task: each mark it made, with the milliseconds since the record began, and how
 * the task ended (its status).
 */
class Tracker(val name: String) {
    private val begin = SystemClock.elapsedRealtime()
    private val marks = ArrayList<String>()

    @Volatile
    var status = "running"

    @Synchronized
    fun addMark(mark: String?) {
        marks.add("${SystemClock.elapsedRealtime() - begin}ms:$mark")
    }

    @Synchronized
    override fun toString() = "$name[$status] ${marks.joinToString(", ")}"
}
