/*
 * Binds a three-argument function to three constructor arguments as a Method3; run calls it with
 * them in order. The fields are assigned nowhere else, so repeated runs pass the same values.
 */
package ashy.earl.task

import ashy.earl.common.base.Method3
import ashy.earl.common.base.Tracer

internal class TernaryTask<P1, P2, P3, R>(
    private val mFunction: Function3<P1, P2, P3, R>,
    private var param1: P1,
    private var param2: P2,
    private var param3: P3,
) : Method3<R, P1, P2, P3, Throwable>() {

    override fun run(): R {
        return mFunction(param1, param2, param3)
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
