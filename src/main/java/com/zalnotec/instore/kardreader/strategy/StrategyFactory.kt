/*
 * Chooses a reader strategy from the device type. An A920 gets the Pax strategy and a Pegasus gets
 * the Pay20 strategy. Any other device logs an error and falls back to the default strategy. The
 * device defaults to the detected one but can be passed in.
 */
package com.zalnotec.instore.kardreader.strategy

import android.content.Context
import android.util.Log
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.device.A920
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.device.Pegasus
import com.zalnotec.instore.util.device.device as detectedDevice
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

open class StrategyFactory(val device: DeviceDetails = detectedDevice) {

    open fun newInstance(
        context: Context,
        scope: CoroutineScope,
        dispatchers: IDispatchers<out CoroutineDispatcher>,
        channel: Channel<KardReaderEvent>,
        mtscra: MTSCRAWrapper? = null,
    ): KardReaderStrategy {
        return when (device) {
            is A920 -> {
                // test is left at its default false, so the PROD key slot is used; mtscra is
                // ignored here.
                PaxStrategy(context, scope, dispatchers, channel)
            }
            is Pegasus -> {
                Pay20Strategy(context, scope, dispatchers, channel, mtscra = mtscra)
            }
            else -> {
                // The logged model comes from the detected device even when a different device was
                // passed to the constructor.
                Log.e("KardReader", "Unsupported device model ${detectedDevice.MODEL}; assuming default device")
                DefaultStrategy(scope, channel)
            }
        }
    }

}
