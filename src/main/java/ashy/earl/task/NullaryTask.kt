/*
 * Adapts a no-argument function to Method0: run calls it and returns its result, and a trace is
 * taken only if Tracer is enabled during construction.
 */
package ashy.earl.task

import ashy.earl.common.base.Method0
import ashy.earl.common.base.Tracer

internal class NullaryTask<R>(private val mFunction: Function0<R>) : Method0<R, Throwable>() {
    override fun run(): R {
        return mFunction()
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
