/*
 * Holds log labels, policy-owned retry state and the running flag; subclasses supply execute.
 */
package ashy.earl.retry

abstract class RetryTask<in Error>
internal constructor(
    @JvmField val tag: String,
    @JvmField val prefix: String,
    @JvmField val name: String,
    private val mPolicy: RetryPolicy<Error>
) {
  var state: RetryState? = null

  var isRetrying = false

  abstract fun execute()
}
