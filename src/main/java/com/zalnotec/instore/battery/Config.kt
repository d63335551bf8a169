/*
 * Names the Battery plugin, and its log tag reuses that same name.
 */
package com.zalnotec.instore.battery

import com.zalnotec.instore.PluginConfig

object Config: PluginConfig {
    override val NAME = "Battery"
    override val TAG = NAME
}
