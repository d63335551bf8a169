/*
 * Serializable record of one received datagram: its text and sender.
 */
package com.zalnotec.instore.dgram.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageResult(val message: String, val address: String, val port: Int)
