/*
 * Supplies the plugin's name and log tag to the Plugin base.
 */
package com.zalnotec.instore.ledcontroller

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
  override val NAME: String = "LedController"
  override val TAG: String = "LedController"
}
