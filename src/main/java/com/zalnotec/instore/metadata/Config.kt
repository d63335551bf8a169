/*
 * Singleton PluginConfig that sets both NAME and TAG to the same string, "Metadata".
 */
package com.zalnotec.instore.metadata

import com.zalnotec.instore.PluginConfig

internal object Config : PluginConfig {
    override val NAME: String = "Metadata"
    override val TAG: String = "Metadata"
}
