package ashy.earl.common.task

import ashy.earl.task.ScheduledTask
import ashy.earl.task.Tracker

/**
 * A job of several steps that records what it does in its [Tracker]. start() runs execute(); each
 * step's posted task is bound with bindTask, so finish() stops them all. A Task is no ScheduledTask
 * and has no cancel(): a subclass that can be cancelled says how (finish() and a mark).
 */
abstract class Task(val name: String) {
    protected val mTracker = Tracker(name)
    private val steps = HashMap<Int, ScheduledTask>()

    /**
     * True once the task has finished; results that come later are dropped.
     */
    @Volatile
    var isCancelled = false
        private set

    var status: String
        get() = mTracker.status
        set(value) {
            mTracker.status = value
        }

    /**
     * The step the task is in.
     */
    var step = 0
        set(value) {
            field = value
            addMark("step-$value")
        }

    fun start() {
        addMark("start")
        execute()
    }

    protected abstract fun execute()

    open fun addMark(mark: String?) {
        mTracker.addMark(mark)
    }

    /**
     * The task posted for a step; finish() cancels it if it has not run yet.
     */
    @Synchronized
    fun bindTask(step: Int, task: ScheduledTask) {
        if (isCancelled) {
            task.cancel()
            return
        }
        steps[step] = task
    }

    fun finish() {
        synchronized(this) {
            if (isCancelled) return
            isCancelled = true
            steps.values.forEach { it.cancel() }
            steps.clear()
        }
        addMark("finish")
    }

    fun markOk(msg: String?) {
        addMark(msg)
        status = "ok"
    }

    fun markFailed(msg: String?) {
        addMark(msg)
        status = "failed"
    }

    fun markCancelled(reason: String, by: String) {
        addMark("$reason by $by")
        status = "cancelled"
    }
}
