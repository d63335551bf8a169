/*
 * Supplies the plugin's display name and log tag to PluginConfig.
 */
package com.zalnotec.instore.networkalerts

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "NetworkAlerts"
    override val TAG = "NetworkAlerts"
}
