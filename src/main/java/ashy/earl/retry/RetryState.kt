package ashy.earl.retry

/**
 * What a [RetryPolicy] keeps on a [RetryTask] between its failures.
 */
interface RetryState
