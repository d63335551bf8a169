/*
 * Plugin configuration whose name reuses its tag, so both hold one string.
 */
package com.zalnotec.instore.thermal

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val TAG = "Thermal"
    override val NAME = TAG
}
