/*
 * Supplies the plugin name and the log tag, both TcpSocket, that the socket classes log under.
 */
package com.zalnotec.instore.tcp

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME: String = "TcpSocket"
    override val TAG: String = "TcpSocket"
}
