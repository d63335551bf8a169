/*
 * Supplies the plugin's PluginConfig values, where NAME and TAG share one string.
 */
package com.zalnotec.instore.networkaffinity

import com.zalnotec.instore.PluginConfig

internal object Config : PluginConfig {
    override val NAME: String = "NetworkAffinity"
    override val TAG: String = "NetworkAffinity"
}
