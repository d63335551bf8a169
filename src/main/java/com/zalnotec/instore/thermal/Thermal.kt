/*
 * Plugin that answers a sensor-read action. It takes the CPU temperature from the device helper,
 * wraps it in a readings record, encodes that as JSON and reports success under the caller's
 * callback id.
 */
package com.zalnotec.instore.thermal

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.thermal.model.SensorReadings
import com.zalnotec.instore.util.device.SensorName
import com.zalnotec.instore.util.device.device
import kotlinx.serialization.KSerializer

class Thermal : Plugin<Action>(Config) {
    override val actionSerializer: KSerializer<Action> = Action.serializer()

    private fun readSensors(): SensorReadings {
        return SensorReadings(
            cpu = device.getTemperature(SensorName.CPU),
        )
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when(action) {
            // A callbackUid is required: when it is null, the !! throws before any reply is sent.
            Action.READ_SENSORS -> sendSuccess(action, json.encodeToString(SensorReadings.serializer(), readSensors()), callbackUid!!)
        }
    }
}
