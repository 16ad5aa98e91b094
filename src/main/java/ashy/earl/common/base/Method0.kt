package ashy.earl.common.base

import ashy.earl.task.ScheduledTask
import ashy.earl.task.Scheduler

/**
 * A task bound to a function and its arguments. Its result or error goes to the callback given to
 * [then], on the loop that called then (or on the running thread where that had no loop); without
 * a callback an error is thrown on the running thread.
 */
abstract class Method0<R, E : Throwable> : ScheduledTask() {
    var trace: String? = null
    private var callback: ((R?, Throwable?) -> Unit)? = null
    private var callbackLoop: Scheduler? = null

    abstract override fun run(): R

    infix fun then(cb: (R?, Throwable?) -> Unit): Method0<R, E> {
        callback = cb
        callbackLoop = Scheduler.current()
        return this
    }

    override fun perform() {
        val cb = callback
        if (cb == null) {
            run()
            return
        }
        var result: R? = null
        var error: Throwable? = null
        try {
            result = run()
        } catch (e: Throwable) {
            error = e
        }
        val loop = callbackLoop
        if (loop == null) cb(result, error) else loop.postTask(Reply(this, cb, result, error))
    }

    private class Reply<R>(val owner: ScheduledTask, val cb: (R?, Throwable?) -> Unit, val result: R?,
                           val error: Throwable?) : ScheduledTask() {
        override fun run() {
            if (!owner.isCancelled) cb(result, error)
        }
    }
}

abstract class Method1<R, P1, E : Throwable> : Method0<R, E>() {
    abstract fun setParams(p1: P1)
    abstract fun runWith(o: P1): R
}

abstract class Method2<R, P1, P2, E : Throwable> : Method0<R, E>() {
    abstract fun setParams(p1: P1, p2: P2)
    abstract fun runWith(o: P1, o1: P2): R
}

abstract class Method3<R, P1, P2, P3, E : Throwable> : Method0<R, E>()

abstract class Method4<R, P1, P2, P3, P4, E : Throwable> : Method0<R, E>()

abstract class PlayerBase<R, P1, P2, P3, P4, P5, E : Throwable> : Method0<R, E>()

/**
 * When enabled, tasks record which function they were built for, for logs and dumps.
 */
object Tracer {
    @JvmStatic
    var enabled = false

    @JvmStatic
    fun traceOf(fn: Any): String = fn.toString()
}
