package ashy.earl.api

/**
 * Gets the outcome of a call: a result, or an error (both null when the error was not mapped).
 */
fun interface ApiCallback<R, E> {
    fun onResult(result: R?, error: E?)
}
