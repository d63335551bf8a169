/*
 * Averages sampleSize integer samples with a delay of period after each one, the last included.
 * Integer division truncates, so the samples 1, 2 and 2 give 1.
 */
package com.zalnotec.instore.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

suspend inline fun computeAverageOverTime(
    sampleSize: Int,
    period: Duration = 1.seconds,
    getSample: () -> Int
): Int {
    val samples = mutableListOf<Int>()

    for (ii in 1..sampleSize) {
        val sample = getSample()
        delay(period)
        samples.add(sample)
    }

    return samples.reduce {
        acc, n -> acc + n
    }.div(sampleSize)
}
