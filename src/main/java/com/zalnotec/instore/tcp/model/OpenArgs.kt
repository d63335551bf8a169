/*
 * Serializable address and integer port; neither value is checked on construction.
 */
package com.zalnotec.instore.tcp.model

import kotlinx.serialization.Serializable

@Serializable
data class OpenArgs(
    val address: String,
    val port: Int,
)
