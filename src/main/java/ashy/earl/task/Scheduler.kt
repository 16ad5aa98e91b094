package ashy.earl.task

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * A thread loop: the tasks posted to it run one at a time, in order, on its thread.
 */
class Scheduler private constructor(val name: String, val looper: Looper) {
    private val handler = Handler(looper)

    fun postTask(task: ScheduledTask): ScheduledTask = postTaskDelayed(task, 0)

    fun postTaskDelayed(task: ScheduledTask, delayMs: Long): ScheduledTask {
        task.postTo(handler, delayMs)
        return task
    }

    @JvmOverloads
    fun post(task: ScheduledTask, delayMs: Long = 0): ScheduledTask = postTaskDelayed(task, delayMs)

    fun postDelayed(task: ScheduledTask, delayMs: Long): ScheduledTask = postTaskDelayed(task, delayMs)

    @JvmOverloads
    fun schedule(task: ScheduledTask, delayMs: Long = 0): ScheduledTask = postTaskDelayed(task, delayMs)

    fun post(fn: () -> Unit): ScheduledTask = postTask(NullaryTask(fn))

    fun quit() {
        synchronized(schedulers) { schedulers.remove(looper) }
        looper.quitSafely()
    }

    override fun toString() = "Scheduler[$name]"

    companion object {
        private val schedulers = HashMap<Looper, Scheduler>()

        /**
         * The scheduler of the calling thread's looper, or null on a thread without a looper.
         */
        @JvmStatic
        fun current(): Scheduler? = Looper.myLooper()?.let { create(it) }

        @JvmStatic
        fun create(looper: Looper): Scheduler = synchronized(schedulers) {
            schedulers.getOrPut(looper) { Scheduler(looper.thread.name, looper) }
        }

        /**
         * Starts a new thread with a loop of its own.
         */
        @JvmStatic
        fun create(name: String): Scheduler {
            val thread = HandlerThread(name)
            thread.start()
            val looper = thread.looper
            return synchronized(schedulers) { Scheduler(name, looper).also { schedulers[looper] = it } }
        }
    }
}
