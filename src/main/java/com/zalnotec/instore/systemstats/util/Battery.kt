/*
 * Samples the battery current and voltage sysfs files three times, one second apart, and returns
 * integer averages, so each call suspends about three seconds.
 */
package com.zalnotec.instore.systemstats.util

import com.zalnotec.instore.util.io.readSysInt
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private const val CURRENT_FILE = "/sys/class/power_supply/battery/current_now"
private const val SAMPLE_SIZE = 3
private const val VOLTAGE_FILE = "/sys/class/power_supply/battery/voltage_now"

suspend fun getAverageCurrent(): Int {
    val samples = (1..SAMPLE_SIZE).map { i ->
        val current = readSysInt(CURRENT_FILE) ?: 0
        delay(1.seconds)
        current
    }
    // Failed reads count as 0 but still divide by three. For example, three samples of -1500000
    // average to -1500000, divide by 1000 to -1500, and the sign flip gives 1500.
    return samples.reduce { acc, i -> acc + i } / SAMPLE_SIZE / 1000 * -1
}

suspend fun getAverageVoltage(): Int {
    val samples = (1..SAMPLE_SIZE).map { i ->
        val voltage = readSysInt(VOLTAGE_FILE) ?: 0
        delay(1.seconds)
        voltage
    }
    return samples.reduce { acc, i -> acc + i } / SAMPLE_SIZE
}
