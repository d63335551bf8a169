/*
 * JSON payload of the available-affinity query. @Required makes both flags mandatory when
 * decoding.
 */
package com.zalnotec.instore.networkaffinity.model

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class AvailableNetworkAffinity(
    @Required val hasEthernet: Boolean = false,
    @Required val hasWifi: Boolean = false,
)
