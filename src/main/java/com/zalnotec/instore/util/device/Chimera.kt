/*
 * Runs elevated commands for model WT1013T through su 0 and sh -c; all other members delegate to
 * DefaultDevice.
 */
package com.zalnotec.instore.util.device

import com.zalnotec.instore.util.executeShell

object Chimera : DeviceDetails {
    override val MODEL: String = "WT1013T"

    private val COMMAND_ARRAY = arrayOf("su", "0", "sh", "-c")

    /**
     * The whole command string is appended unquoted as the single argument after -c.
     */
    override fun executeElevated(command: String, lineBreak: String) =
        executeShell(COMMAND_ARRAY + command, lineBreak)

    override fun applySystemOverrides() = DefaultDevice.applySystemOverrides()

    override fun getTemperature(sensorName: SensorName) = DefaultDevice.getTemperature(sensorName)

    override fun readTemperature(thermalZone: Int) = DefaultDevice.readTemperature(thermalZone)
}
