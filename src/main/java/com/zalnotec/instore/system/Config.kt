/*
 * Gives the system plugin its display name and log tag, both "Install".
 */
package com.zalnotec.instore.system

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME: String = "Install"
    override val TAG: String = "Install"
}
