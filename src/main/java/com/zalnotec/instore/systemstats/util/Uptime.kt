package com.zalnotec.instore.systemstats.util

import android.os.SystemClock

/**
 * Whole seconds since boot, not counting deep sleep.
 */
fun getAndroidUptime(): Int {
    return (SystemClock.uptimeMillis() / 1000).toInt()
}

/**
 * Whole seconds since boot, counting deep sleep.
 */
fun getSystemUptime(): Int {
    return (SystemClock.elapsedRealtime() / 1000).toInt()
}
