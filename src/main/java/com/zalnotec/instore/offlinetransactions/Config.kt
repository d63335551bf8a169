/*
 * Supplies the plugin configuration; the tag reuses the name, so both read the same.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME: String = "OfflineTransactions"

    override val TAG: String = NAME
}
