package com.zalnotec.instore.battery

import android.content.Intent
import android.os.BatteryManager
import android.os.BatteryManager.BATTERY_HEALTH_UNKNOWN
import android.os.BatteryManager.BATTERY_STATUS_UNKNOWN
import android.os.BatteryManager.EXTRA_HEALTH
import android.os.BatteryManager.EXTRA_PRESENT
import android.os.BatteryManager.EXTRA_STATUS
import android.os.BatteryManager.EXTRA_TEMPERATURE
import com.zalnotec.instore.battery.model.BatteryStatus

/**
 * Conveniently converts the system intent to a [BatteryStatus]
 */
fun Intent.batteryStatus(): BatteryStatus {
    // The level counts up to the scale, so it is turned into a percentage of it.
    var percent = getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    // EXTRA_PLUGGED is zero on battery and positive for any power source. A missing extra defaults
    // to -1, which reads as not charging.
    var isCharging = getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0
    val isPresent = getBooleanExtra(EXTRA_PRESENT, true)
    // The temperature is in tenths of a degree Celsius, e.g. 315 means 31.5°C.
    var batteryTemp = getIntExtra(EXTRA_TEMPERATURE, 0)
    var health = getIntExtra(EXTRA_HEALTH, BATTERY_HEALTH_UNKNOWN)
    var status = getIntExtra(EXTRA_STATUS, BATTERY_STATUS_UNKNOWN)
    // Without a battery, report a full, plugged-in battery with unknown health and status
    if (!isPresent) {
        percent = 100
        isCharging = true
        batteryTemp = 0
        health = BATTERY_HEALTH_UNKNOWN
        status = BATTERY_STATUS_UNKNOWN
    }
    return BatteryStatus(isPresent, percent, isCharging, batteryTemp, health, status)
}
