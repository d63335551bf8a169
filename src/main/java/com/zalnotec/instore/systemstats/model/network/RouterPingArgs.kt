/*
 * Serializable argument object holding a single integer count.
 */
package com.zalnotec.instore.systemstats.model.network

import kotlinx.serialization.Serializable

@Serializable
data class RouterPingArgs(
    val count: Int
)
