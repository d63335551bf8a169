/*
 * Serializable record pairing a text message with an address and a port.
 */
package com.zalnotec.instore.tcp.model

import kotlinx.serialization.Serializable

@Serializable
data class SocketMessage(
    val message: String,
    val address: String,
    val port: Int,
)
