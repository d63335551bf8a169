/*
 * Slices 20-character KSN strings; every helper logs a warning and returns an empty string or null
 * for any other length.
 */
package com.zalnotec.instore.kardreader.magtek.common

import android.util.Log

private const val TAG = "KeyUtils"

fun getUikKsn(uik: String) =
    getCleanKsn(uik.drop(32).take(20)) // 20-character KSN starts after the first 32 characters of the UIK

fun getKsi(ksn: String) = if (ksn.length != 20) {
    Log.w(TAG, "Invalid KSN: '$ksn'")
    ""
} else {
    ksn.take(7)
}

fun getCleanKsn(ksn: String) = if (ksn.length != 20) {
    Log.w(TAG, "Invalid KSN: '$ksn'")
    ""
} else {
    // Resets the six-character hex counter read by getDukptCounter to 1.
    ksn.take(14) + "000001"
}

fun getDukptCounter(ksn: String) = if (ksn.length != 20) {
    Log.w(TAG, "Invalid KSN: '$ksn'")
    null
} else {
    ksn.takeLast(6).toIntOrNull(16)
}
