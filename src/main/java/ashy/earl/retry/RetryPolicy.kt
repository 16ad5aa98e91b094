package ashy.earl.retry

/**
 * Retry policy control how to handle api error.
 *
 * @see RetryTask
 * @see RetryState
 */
abstract class RetryPolicy<Error> protected constructor() {

  /**
   * Retry thread must be create thread.
   */
  private val createThread: Thread = Thread.currentThread()

  /**
   * retry2 and cancelRetry must run on the thread that built the policy, otherwise
   * IllegalAccessError is thrown.
   */
  protected fun assertCreateThread() {
    if (Thread.currentThread() != createThread) {
      throw IllegalAccessError(
          "This method must access in create thread[" + createThread + "], current is:" + Thread.currentThread()
      )
    }
  }

  /**
   * Retry control access.
   * @return true when a retry is scheduled or already running, false when no retry will happen.
   */
  fun retry2(task: RetryTask<Error>, error: Error): Boolean {
    assertCreateThread()
    // A retry is already running, so the error counts as handled without asking the policy. The
    // RuntimeException records the caller's stack.
    if (task.isRetrying) {
      Logger.e(
          task.tag,
          RuntimeException(),
          "${task.prefix}~ retry[${task.name}] ignored by retrying!"
      )
      return true
    }
    if (shouldRetry(task, error)) {
      scheduleRetry(task, error)
      return true
    } else {
      finishRetry(task, false)
      return false
    }
  }

  protected abstract fun scheduleRetry(api: RetryTask<Error>, error: Error)

  protected open fun shouldRetry(retryable: RetryTask<Error>, error: Error): Boolean {
    return true
  }

  protected abstract fun finishRetry(api: RetryTask<Error>, cancelled: Boolean)

  /**
   * Cancel Current retry
   */
  fun cancelRetry(task: RetryTask<Error>, resetPolicy: Boolean = true) {
    assertCreateThread()
    // Clears the running flag so retry2 accepts errors again.
    task.isRetrying = false
    finishRetry(task, resetPolicy)
  }
}
