/*
 * Singleton plugin configuration whose name reuses the tag, so both always hold the same string.
 */
package com.zalnotec.instore.systemstats

import com.zalnotec.instore.PluginConfig

object Config: PluginConfig {
    override val TAG: String = "SystemStats"
    override val NAME: String = TAG

}
