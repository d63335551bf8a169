/*
 * Reports uptime in whole seconds: uptimeMillis excludes deep sleep, elapsedRealtime includes it.
 */
package com.zalnotec.instore.systemstats.util

import android.os.SystemClock

val androidUptime: Int get() {
    return (SystemClock.uptimeMillis() / 1000).toInt()
}

val systemUptime: Int get() {
    return (SystemClock.elapsedRealtime() / 1000).toInt()
}
