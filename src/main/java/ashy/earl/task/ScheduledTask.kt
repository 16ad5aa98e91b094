package ashy.earl.task

import android.os.Handler

/**
 * A unit of work that a [Scheduler] runs on its thread. A cancelled task never runs; a task may be
 * posted again after it ran (ApiTask is, on each retry).
 */
abstract class ScheduledTask {
    @Volatile
    var isCancelled = false
        private set
    private var handler: Handler? = null
    private var runner: Runnable? = null

    abstract fun run(): Any?

    /**
     * Called once, from cancel(), while isCancelled still reads false.
     */
    protected open fun onCancel() {}

    fun cancel() {
        synchronized(this) {
            if (isCancelled) return
            onCancel()
            isCancelled = true
        }
        val h = handler
        val r = runner
        if (h != null && r != null) h.removeCallbacks(r)
    }

    internal fun postTo(handler: Handler, delayMs: Long) {
        val r = Runnable { if (!isCancelled) perform() }
        synchronized(this) {
            this.handler = handler
            runner = r
        }
        handler.postDelayed(r, if (delayMs < 0) 0 else delayMs)
    }

    /**
     * What the scheduler calls; tasks that hand on their result override it.
     */
    open fun perform() {
        run()
    }
}
