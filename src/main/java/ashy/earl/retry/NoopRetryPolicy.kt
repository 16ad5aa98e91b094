/*
 * Never retries: shouldRetry is false, so retry2 calls finishRetry, which does nothing.
 */
package ashy.earl.retry

class NoopRetryPolicy<Error> : RetryPolicy<Error>() {

  override fun shouldRetry(retryable: RetryTask<Error>, error: Error): Boolean {
    return false
  }

  override fun scheduleRetry(api: RetryTask<Error>, error: Error) {
  }

  override fun finishRetry(api: RetryTask<Error>, cancelled: Boolean) {
  }
}
