package ashy.earl.task

import ashy.earl.api.ApiCallback
import ashy.earl.common.base.Method0

/**
 * Runs a task on the loop it is posted to and hands its result, or the error it threw, to reply
 * (a Receiver hands it on to the loop that bound it).
 */
class Job<R>(private val task: Method0<R, *>, private val reply: ApiCallback<R, Throwable>) : ScheduledTask() {
    override fun run() {
        val result = try {
            task.run()
        } catch (e: Throwable) {
            reply.onResult(null, e)
            return
        }
        reply.onResult(result, null)
    }
}
