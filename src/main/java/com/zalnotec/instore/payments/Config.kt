/*
 * Singleton PluginConfig that supplies the same string for both NAME and TAG.
 */
package com.zalnotec.instore.payments

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "Payments"
    override val TAG = "Payments"
}
