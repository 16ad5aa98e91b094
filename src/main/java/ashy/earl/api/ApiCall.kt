/*
 * A named operation run on an engine, with thrown failures mapped to its error type.
 */
package ashy.earl.api

abstract class ApiCall<Engine : Any?, Result : Any?, Error : Throwable?>(
        @JvmField val method: String) {

    abstract fun execute(engine: Engine): Result

    abstract fun mapError(t: Throwable): Error?
}
