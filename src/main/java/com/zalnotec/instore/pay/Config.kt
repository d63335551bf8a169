/*
 * Supplies the plugin's fixed name and log tag, both the same string, through the PluginConfig
 * contract.
 */
package com.zalnotec.instore.pay

import com.zalnotec.instore.PluginConfig

object Config: PluginConfig {
    override val NAME: String = "OkPayPlugin"
    override val TAG: String = "OkPayPlugin"
}
