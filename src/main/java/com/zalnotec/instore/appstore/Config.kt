package com.zalnotec.instore.appstore

import com.zalnotec.instore.PluginConfig

/**
 * Names the AppStore plugin, and NAME and TAG hold the same string.
 */
object Config : PluginConfig {
    override val NAME = "AppStore"
    override val TAG = "AppStore"
}
