package com.zalnotec.instore.systemstats.model.network

import kotlinx.serialization.Serializable

/**
 * Provides a simple network information.
 *
 * @property name the name of the network interface.
 * @property displayName display name of the network interface.
 * @property address the IP address.
 * @property isUp the running status.
 */
@Serializable
data class SimpleNetworkInfo(
    val name: String,
    val displayName: String,
    val address: String?,
    val isUp: Boolean,
)
