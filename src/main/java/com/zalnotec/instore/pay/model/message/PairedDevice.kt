/*
 * Serializable record of a paired device: API key and secret, Bluetooth MAC address, UDP port,
 * description, and a nullable hardware ID.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
data class PairedDevice(
    val apiKey: String,
    val apiSecret: String,
    val bluetoothMacAddress: String,
    val udpPort: Int,
    val deviceDescription: String,
    val hardwareId: String?
)
