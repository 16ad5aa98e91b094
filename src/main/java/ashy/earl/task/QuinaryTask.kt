/*
 * Binds a five-argument function to five constructor arguments for use as a PlayerBase; run
 * applies them in declared order and returns the result. The private fields are assigned nowhere
 * else, so every run repeats the same call.
 */
package ashy.earl.task

import ashy.earl.common.base.PlayerBase
import ashy.earl.common.base.Tracer

internal class QuinaryTask<P1, P2, P3, P4, P5, R>(
    private val mFunction: Function5<P1, P2, P3, P4, P5, R>,
    private var param1: P1,
    private var param2: P2,
    private var param3: P3,
    private var param4: P4,
    private var param5: P5,
) : PlayerBase<R, P1, P2, P3, P4, P5, Throwable>() {

    override fun run(): R {
        return mFunction(param1, param2, param3, param4, param5)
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
