/*
 * Serializable bundle of a message string with an address and port; every field is required.
 */
package com.zalnotec.instore.tcp.model

import kotlinx.serialization.Serializable

@Serializable
data class SendArgs(
    val message: String,
    val address: String,
    val port: Int,
)
