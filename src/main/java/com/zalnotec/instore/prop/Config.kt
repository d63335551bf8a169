/*
 * Supplies the name and log tag that Prop passes to Plugin.
 */
package com.zalnotec.instore.prop

import com.zalnotec.instore.PluginConfig

internal object Config: PluginConfig {
    override val NAME = "Prop"
    override val TAG = "Prop"
}
