/*
 * Contract each device profile implements: a model name, system overrides, elevated shell
 * execution, and temperature lookup by named sensor or raw thermal zone.
 */
package com.zalnotec.instore.util.device

import com.zalnotec.instore.util.ShellCommandResult
import com.zalnotec.instore.util.io.readSysInt
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

interface DeviceDetails {
    val MODEL: String

    fun applySystemOverrides()

    fun executeElevated(command: String, lineBreak: String = ""): Result<ShellCommandResult, SimpleError>

    fun getTemperature(sensorName: SensorName): Int

    fun readTemperature(thermalZone: Int): Int {
        // Zone 3 maps to /sys/class/thermal/thermal_zone3/temp, and a null read yields
        // SENSOR_VALUE_UNAVAILABLE.
        val path = THERMAL_TEMP_FMT.format(thermalZone)
        return readSysInt(path) ?: SENSOR_VALUE_UNAVAILABLE
    }

    companion object {
        private const val THERMAL_TEMP_FMT = "/sys/class/thermal/thermal_zone%d/temp"
    }
}
