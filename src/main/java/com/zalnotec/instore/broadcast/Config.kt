/*
 * Supplies the plugin's name and the tag used for its log messages.
 */
package com.zalnotec.instore.broadcast

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME: String = "Broadcast"
    override val TAG: String = "Broadcast"
}
