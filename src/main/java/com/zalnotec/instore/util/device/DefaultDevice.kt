/*
 * Fallback profile for unrecognised models: it applies no overrides, returns a not-implemented
 * error for elevated commands and reports every named sensor as unavailable, while readTemperature
 * keeps the sysfs default.
 */
package com.zalnotec.instore.util.device

import com.zalnotec.instore.util.ShellCommandResult
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

object DefaultDevice : DeviceDetails {
    override val MODEL: String = "DEFAULT"

    override fun applySystemOverrides() {
        // deliberately empty
    }

    override fun executeElevated(command: String, lineBreak: String): Result<ShellCommandResult, SimpleError> =
        Result.Error(DeviceConstants.NOT_IMPLEMENTED)
    override fun getTemperature(sensorName: SensorName) = SENSOR_VALUE_UNAVAILABLE
}
