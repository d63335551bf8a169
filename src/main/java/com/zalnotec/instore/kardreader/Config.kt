/*
 * Singleton implementing PluginConfig whose tag and name are the same string.
 */
package com.zalnotec.instore.kardreader

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
  override val TAG: String = "KardReader"
  override val NAME: String = "KardReader"
}
