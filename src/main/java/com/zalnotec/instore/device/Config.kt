/*
 * Supplies the device plugin's name and reuses it as the log tag.
 */
package com.zalnotec.instore.device

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "Device"
    override val TAG = NAME
}
