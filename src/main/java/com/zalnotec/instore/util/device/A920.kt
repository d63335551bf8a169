/*
 * Describes the A920 terminal by delegating every member except MODEL to DefaultDevice, so
 * elevated commands fail as not implemented and getTemperature reports unavailable.
 */
package com.zalnotec.instore.util.device

object A920 : DeviceDetails {
    override val MODEL: String = "A920"

    override fun applySystemOverrides() = DefaultDevice.applySystemOverrides()

    override fun executeElevated(command: String, lineBreak: String) =
        DefaultDevice.executeElevated(command, lineBreak)

    override fun getTemperature(sensorName: SensorName) = DefaultDevice.getTemperature(sensorName)

    override fun readTemperature(thermalZone: Int) = DefaultDevice.readTemperature(thermalZone)
}
