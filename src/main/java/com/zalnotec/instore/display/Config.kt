/*
 * Supplies the plugin name and log tag to Plugin; both are "Display".
 */
package com.zalnotec.instore.display

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME: String
        get() = "Display"
    override val TAG: String
        get() = "Display"
}
