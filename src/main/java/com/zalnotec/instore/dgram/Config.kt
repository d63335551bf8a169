/*
 * Singleton PluginConfig whose NAME and TAG are set to the same string.
 */
package com.zalnotec.instore.dgram

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "Dgram"
    override val TAG = "Dgram"
}
