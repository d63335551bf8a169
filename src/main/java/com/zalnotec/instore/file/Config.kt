/*
 * Names the file plugin "File" and uses the same name as its log tag.
 */
package com.zalnotec.instore.file

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "File"
    override val TAG = NAME
}
