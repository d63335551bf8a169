/*
 * Profile for the Pegasus model: elevated commands go through cmdclient and sh -c, the CPU sensor
 * reads thermal zone 0, battery temperature is unavailable, and no system overrides apply.
 */
package com.zalnotec.instore.util.device

import com.zalnotec.instore.util.executeShell
import com.zalnotec.instore.util.shellQuote
import kotlin.math.roundToInt

object Pegasus : DeviceDetails {
    override val MODEL: String = "Fivestars-Pegasus"

    private val COMMAND_ARRAY = arrayOf("cmdclient", "sh", "-c")

    private const val CPU_THERMAL_ZONE = 0

    override fun applySystemOverrides() {
        // noop
    }

    /**
     * Unlike Chimera, the command passes through shellQuote before it is appended after -c.
     */
    override fun executeElevated(command: String, lineBreak: String) =
        executeShell(COMMAND_ARRAY + shellQuote(command), lineBreak)

    override fun getTemperature(sensorName: SensorName) = when (sensorName) {
        // Sysfs reports millidegrees, so 45600 becomes 46. An unavailable reading stays
        // SENSOR_VALUE_UNAVAILABLE.
        SensorName.CPU -> readTemperature(CPU_THERMAL_ZONE)
            .let { if (it == SENSOR_VALUE_UNAVAILABLE) it else (it / 1000.0).roundToInt() }
        // No battery source is read here.
        SensorName.BATTERY -> SENSOR_VALUE_UNAVAILABLE
    }

    override fun readTemperature(thermalZone: Int) = DefaultDevice.readTemperature(thermalZone)
}
