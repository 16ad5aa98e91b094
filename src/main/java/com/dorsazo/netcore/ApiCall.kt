/*
 * Base for NetCore API calls: subclasses implement doExecute, and call hands the call to an
 * ApiTask that runs it on the API scheduler, retries through a RetryPolicy and reports on the
 * caller's scheduler, with failures mapped to ApiException.
 */
package com.dorsazo.netcore

import ashy.earl.api.ApiCallback
import ashy.earl.api.ApiTask
import ashy.earl.app.App
import ashy.earl.task.Scheduler
import ashy.earl.retry.NetworkRetryPolicy
import ashy.earl.retry.NoopRetryPolicy
import ashy.earl.retry.RetryPolicy
import ashy.earl.retry.RetryTask

internal abstract class ApiCall<Result>(method: String) : ashy.earl.api.ApiCall<NetCore, Result, ApiException>(method) {
    /**
     * Anything that is not already an ApiException is wrapped in a new one carrying the original
     * throwable.
     */
    override fun mapError(e: Throwable): ApiException = when (e) {
        is ApiException -> e
        else -> ApiException(1, 0, "", e, null)
    }

    companion object {
        private val engine = NetCore.getNetCore()
        internal val requestPool = NoopRetryPolicy<ApiException>()
        internal val retryPolicy = object : NetworkRetryPolicy<ApiException>() {
            // Error types 2-4 always retry, types 5 and 6 only for the listed codes.
            override fun shouldRetry(retryable: RetryTask<ApiException>, e: ApiException) = when (e.type) {
                2, 3, 4 -> true
                // For example, type 5 with code 500 retries, while type 5 with code 404 does not.
                5 -> e.code == 502 || e.code == 500
                6 -> e.code == 475
                else -> false
            }
        }

        private fun ignoreError(t: Any?, e: ApiException?) {

        }
    }

    override fun execute(engine: NetCore) = doExecute(engine)

    protected abstract fun doExecute(engine: NetCore): Result

    @JvmOverloads
    fun call(listener: ApiCallback<Result, ApiException>?,
             apiLoop: Scheduler = App.apiLoop,
             policy: RetryPolicy<ApiException> = retryPolicy): ApiTask<NetCore, Result, ApiException> {
        val callback = listener ?: object : ApiCallback<Result, ApiException> {
            override fun onResult(t: Result?, e: ApiException?) {
                ignoreError(t, e)
            }
        }
        // Scheduler.current()!! throws if the calling thread has no current Scheduler, so call
        // must run on a scheduler thread.
        return ApiTask(engine, this, callback, policy, apiLoop,
                Scheduler.current()!!, "netcore", "Api").execute()
    }
}
