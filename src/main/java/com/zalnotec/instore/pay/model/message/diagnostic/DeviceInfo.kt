/*
 * Serializable diagnostic record of five strings, all required when decoded, describing a device
 * and its point of sale.
 */
package com.zalnotec.instore.pay.model.message.diagnostic

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val version: String,
    val platform: String,
    val model: String,
    val uuid: String,
    val pointOfSaleId: String,
)
