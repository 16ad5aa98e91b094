/*
 * Adds network awareness to the backoff policy. It registers itself with the NetworkMonitor
 * singleton and tracks every task that gets a RetryContext. While offline, it resets a task's
 * context instead of scheduling a delay. A reconnect retries every tracked task at once.
 */
package ashy.earl.retry

open class NetworkRetryPolicy<Error> : BackoffRetryPolicy<Error>(), NetworkMonitor.NetworkListener {

  private val retryTasks = arrayListOf<RetryTask<Error>>()
  private val monitor = NetworkMonitor.getInstance().apply { addListener(this@NetworkRetryPolicy) }

  override fun onNetworkChanged(connected: Boolean, name: String?, typeName: String?) {
    if (connected) {
      for (retryTask in retryTasks) {
        (retryTask.state as RetryContext<*>?)?.retryNow()
      }
    } else {
      for (retryTask in retryTasks) {
        (retryTask.state as RetryContext<*>?)?.reset()
      }
    }
  }

  override fun finishRetry(api: RetryTask<Error>, cancelled: Boolean) {
    super.finishRetry(api, cancelled)
    if (cancelled) {
      // Tasks leave the list only on a cancelled finish; the parent clears their state at the same
      // time.
      retryTasks.remove(api)
    }
  }

  override fun scheduleRetry(api: RetryTask<Error>, error: Error) {
    val retryContext: RetryContext<Error>
    if (api.state == null) {
      retryContext = RetryContext(api)
      api.state = retryContext
      retryTasks.add(api)
    } else {
      retryContext = api.state as RetryContext<Error>
    }

    if (monitor.isConnected()) {
      retryContext.advancePolicy("$error")
    } else {
      // Reset cancels any pending delay, so the task waits for onNetworkChanged to call retryNow.
      retryContext.reset()
      val message = "${api.prefix}~ Retry [${api.name}-${api.hashCode()}] wait on network[$error]"
      // level 2 is verbose
      if (Logger.isLoggable(api.tag, 2)) {
        Logger.v(api.tag, null, message)
      }
    }
  }
}
