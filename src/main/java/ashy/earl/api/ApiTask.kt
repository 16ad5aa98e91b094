/*
 * Runs an ApiCall on one scheduler and hands the outcome to a callback on another, with retries
 * governed by a RetryPolicy. execute() posts the task to the API loop, and run() calls the ApiCall
 * and posts deliverResult to the callback loop with either the result or the mapped error. On
 * error the policy may retry through the wrapped RetryTask, which re-enters execute(). A cancelled
 * task skips both the call and the delivery.
 */
package ashy.earl.api

import ashy.earl.retry.RetryPolicy
import ashy.earl.retry.RetryTask
import ashy.earl.task.BinaryTask
import ashy.earl.task.Scheduler
import ashy.earl.task.ScheduledTask

class ApiTask<Engine: Any?, Result: Any?, Error: Throwable?> constructor(
        private val engine: Engine,
        private val mApi: ApiCall<in Engine, out Result, out Error>,
        private val mCallback: ApiCallback<Result, Error>,
        private val mPolicy: RetryPolicy<Error>,
        private val mApiLoop: Scheduler,
        private val mCallbackLoop: Scheduler,
        tag: String,
        prefix: String)
    : ScheduledTask() {
    private val policyItem = object : RetryTask<Error>(tag, prefix, mApi.method, mPolicy) {
        override fun execute() {
            this@ApiTask.execute()
        }
    }
    private var working = false

    /**
     * Throws if the task is cancelled or already in flight; working stays set until deliverResult
     * runs on the callback loop.
     */
    fun execute(): ApiTask<Engine, Result, Error>{
        if (isCancelled) {
            throw IllegalAccessError("Already canceled!");
        }
        if (working) {
            throw IllegalStateException("Already working!");
        }
        working = true
        mApiLoop.post(this)
        return this
    }

    override fun run() {
        if (!isCancelled) {
            try {
                val result = mApi.execute(engine)
                mCallbackLoop.post(BinaryTask(::deliverResult, result, null))
            } catch (e: Throwable) {
                val error = mApi.mapError(e)
                mCallbackLoop.post(BinaryTask(::deliverResult, null, error))
            }
        }
    }

    private fun deliverResult(result: Result?, error: Error?) {
        if (!isCancelled) {
            // Cleared before retry2 because a retry calls execute() again, which would throw while
            // working is still true.
            working = false;
            if (error != null) {
                mPolicy.cancelRetry(policyItem, false);
                // A true result means a retry was taken, so the callback is held back for a later
                // attempt.
                if (mPolicy.retry2(policyItem, error)) {
                    return;
                }
            }
            else {
                mPolicy.cancelRetry(policyItem, true);
            }
            mCallback.onResult(result, error);
        }
    }

    override fun onCancel() {
        super.onCancel()
        synchronized(this) {
            if (!isCancelled) {
                mPolicy.cancelRetry(policyItem)
                working = false
            }
        }
    }
}
