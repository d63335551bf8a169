/*
 * Serializable record of Wi-Fi link values: frequency, IP address, speed, signal and SSID.
 */
package com.zalnotec.instore.systemstats.model.network

import kotlinx.serialization.Serializable

@Serializable
data class WifiInfo(
	val frequency: Int,
	val ipAddress: String,
	val linkSpeed: Int,
	val rssi: Int,
	val signalLevel: Int,
	val ssid: String,
)
