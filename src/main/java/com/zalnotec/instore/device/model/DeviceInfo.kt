/*
 * Holds a device's identity and point-of-sale details as one immutable record that
 * kotlinx.serialization can encode.
 */
package com.zalnotec.instore.device.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
        val uuid: String,
        val version: String,
        val platform: String,
        val model: String,
        val serial: String,
        val pointOfSaleId: String,
        val screenResolution: Int
)
