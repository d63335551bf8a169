/*
 * Picks an LED controller from the device type: an A920 gets a PaxLedController backed by
 * POSLink.getInstance, a Pegasus gets a PegasusLedController bound to the plugin's coroutine
 * scope, and any other device falls back to NullLedController.
 */
package com.zalnotec.instore.ledcontroller.strategy

import android.content.Context
import com.zalnotec.instore.ledcontroller.LedControllerStrategy
import com.zalnotec.instore.ledcontroller.NullLedController
import com.zalnotec.instore.ledcontroller.pax.PaxLedController
import com.zalnotec.instore.ledcontroller.pegasus.PegasusLedController
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.device.A920
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.device.Pegasus
import com.zalnotec.instore.util.device.device as detectedDevice
import com.zalnotec.instore.util.io.pos.pax.POSLink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * The device defaults to the detected one; any other DeviceDetails passed in decides the branch
 * instead.
 */
class StrategyFactory(private val device: DeviceDetails = detectedDevice) {

    fun newInstance(context: Context, pluginScope: CoroutineScope, dispatchers: IDispatchers<out CoroutineDispatcher>): LedControllerStrategy {
        // Only the A920 branch uses dispatchers, and only the Pegasus branch uses pluginScope.
        return when (device) {
            is A920 -> PaxLedController(context, POSLink.getInstance(context, dispatchers))
            is Pegasus -> PegasusLedController(context, pluginScope)
            else -> NullLedController()
        }
    }
}
