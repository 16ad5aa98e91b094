/*
 * Binds a four-argument function to four constructor arguments as a Method4; run passes them in
 * declared order. No setParams is overridden, and the private fields are set only here, so every
 * run makes the same call.
 */
package ashy.earl.task

import ashy.earl.common.base.Method4
import ashy.earl.common.base.Tracer

internal class QuaternaryTask<P1, P2, P3, P4, R>(
    private val mFunction: Function4<P1, P2, P3, P4, R>,
    private var param1: P1,
    private var param2: P2,
    private var param3: P3,
    private var param4: P4,
) : Method4<R, P1, P2, P3, P4, Throwable>() {

    override fun run(): R {
        return mFunction(param1, param2, param3, param4)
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
