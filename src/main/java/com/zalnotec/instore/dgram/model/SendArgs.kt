/*
 * Serializable payload holding message text, destination address and port.
 */
package com.zalnotec.instore.dgram.model

import kotlinx.serialization.Serializable

@Serializable
data class SendArgs(val message: String, val address: String, val port: Int)
