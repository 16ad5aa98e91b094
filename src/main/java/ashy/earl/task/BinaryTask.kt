/*
 * Wraps a two-argument function with stored arguments as a Method2. run uses the stored pair, and
 * setParams replaces that pair for later runs. runWith calls with the given arguments and leaves
 * the stored pair unchanged.
 */
package ashy.earl.task

import ashy.earl.common.base.Method2
import ashy.earl.common.base.Tracer

class BinaryTask<P1, P2, R>(
    private val mFunction: Function2<P1, P2, R>,
    private var param1: P1,
    private var param2: P2,
) : Method2<R, P1, P2, Throwable>() {
    override fun setParams(p1: P1, p2: P2) {
        param1 = p1
        param2 = p2
    }

    override fun runWith(
        o: P1,
        o1: P2
    ): R {
        return mFunction(o, o1)
    }

    override fun run(): R {
        return mFunction(param1, param2)
    }

    companion object {
        @JvmStatic
        val isTracing: Boolean
            get() = Tracer.enabled
    }

    init {
        if (isTracing) {
            trace = Tracer.traceOf(mFunction)
        }
    }
}
