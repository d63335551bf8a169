/*
 * Singleton config giving the Navigate plugin its name and log tag.
 */
package com.zalnotec.instore.navigate

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "Navigate"
    override val TAG = "Navigate"
}
