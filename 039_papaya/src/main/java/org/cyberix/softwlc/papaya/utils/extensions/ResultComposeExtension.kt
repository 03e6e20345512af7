/*
 * Chains a suspending Result step: a failure passes on its exception, and a success hands its
 * value to mapper.
 */
package org.cyberix.softwlc.papaya.utils.extensions

object ResultComposeExtension {
    suspend fun <U, T> Result<U>.composeSuspend(mapper: suspend (U) -> Result<T>): Result<T> {
        return when {
            isFailure -> Result.failure(exceptionOrNull()!!)
            else -> mapper(getOrNull()!!)
        }
    }
}
