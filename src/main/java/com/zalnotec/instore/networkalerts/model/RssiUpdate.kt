/*
 * Serializable payload pairing a raw RSSI with its computed signal level.
 */
package com.zalnotec.instore.networkalerts.model

import kotlinx.serialization.Serializable

@Serializable
data class RssiUpdate(
    val rssi: Int,
    val signalLevel: Int
)
