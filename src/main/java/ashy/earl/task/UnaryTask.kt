/*
 * Wraps a one-argument function as a Method1 with one stored argument. run uses that argument, and
 * setParams replaces it for later runs. runWith calls the function with the given argument and
 * leaves the stored one unchanged.
 */
package ashy.earl.task

import ashy.earl.common.base.Method1
import ashy.earl.common.base.Tracer

internal class UnaryTask<P1, R>(private val mFunction: Function1<P1, R>, private var param: P1) : Method1<R, P1, Throwable>() {
    override fun setParams(p1: P1) {
        param = p1
    }

    override fun runWith(o: P1): R {
        return mFunction(o)
    }

    override fun run(): R {
        return mFunction(param)
    }

    companion object {
        @JvmStatic
        val isTracing: Boolean
            get() = Tracer.enabled
    }

    init {
        // Enable tracing for this Task.
        if (isTracing) {
            trace = Tracer.traceOf(mFunction)
        }
    }
}
