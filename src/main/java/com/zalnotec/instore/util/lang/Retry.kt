package com.zalnotec.instore.util.lang

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlin.math.min

// Runs block up to attempts times, doubling the pause between tries up to maxDelay,
// until a result satisfies successP; the last attempt's result is returned as is.
suspend inline fun <R> retry(
    attempts: Int,
    startDelay: Long = 0,
    maxDelay: Long = startDelay,
    noinline successP: (R) -> Boolean = { it != null },
    crossinline block: suspend () -> R
): R {
    assert(attempts > 0)
    return flow<R> {
        var currentDelay = startDelay
        repeat(attempts - 1) {
            emit(block())
            // firstOrNull stops collecting at the first success, so no pause follows a successful
            // try.
            delay(currentDelay)
            // For example 100, 200, 400, capped at maxDelay.
            currentDelay = min(currentDelay shl 1, maxDelay)
        }
    }.firstOrNull(successP) ?: block()
}
