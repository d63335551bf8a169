/*
 * Supplies the plugin's log tag and name through PluginConfig.
 */
package com.zalnotec.instore.bluetoothserial

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val TAG = "BluetoothSerial"
    override val NAME = "BluetoothSerial"
}
