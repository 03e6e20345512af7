/*
 * Wraps the outcome of a computation as either Success, which holds its value, or Failure, which
 * holds the caught exception, so callers can branch with fold, onFailure or getOrElse instead of
 * try/catch. Try { ... } runs the block once and picks the subtype; a Failure carries its
 * exception through each operation until get() rethrows it.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib

sealed class Try<out T> {
    abstract fun <U> fold(fail: (Throwable) -> U, funNext: (T) -> U): U
    abstract fun <U> onFailure(act: (Throwable) -> U): U?
    abstract fun getOrElse(defaultValue: @UnsafeVariance T): T
    abstract fun get(): T

    fun getOrElse(default: () -> Unit): () -> Unit {
        return default
    }

    companion object {
        /**
         * Only Exception is caught, so other Throwables, such as Errors, propagate out of invoke.
         */
        operator fun <T> invoke(body: () -> T): Try<T> {
            return try {
                Success(body())
            } catch (exc: Exception) {
                Failure(exc)
            }
        }
    }

    data class Success<out T>(val value: T) : Try<T>() {
        override fun <U> fold(fail: (Throwable) -> U, funNext: (T) -> U): U {
            // An exception thrown by funNext is also routed to fail, so fold on a Success turns a
            // failing continuation into the fail result.
            return try {
                funNext(value)
            } catch (exc: Exception) {
                fail(exc)
            }
        }

        override fun <U> onFailure(act: (Throwable) -> U): U? {
            return null
        }

        override fun getOrElse(defaultValue: @UnsafeVariance T) = value
        override fun get() = value
    }

    data class Failure<out T>(val exc: Throwable) : Try<T>() {
        override fun <U> fold(fail: (Throwable) -> U, funNext: (T) -> U) = fail(exc)

        override fun <U> onFailure(act: (Throwable) -> U): U? {
            return act(exc)
        }

        override fun getOrElse(defaultValue: @UnsafeVariance T): T = defaultValue
        override fun get(): T {
            throw exc
        }
    }
}
