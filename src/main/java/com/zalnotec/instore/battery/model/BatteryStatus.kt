/*
 * Holds one snapshot of battery state as a data class that kotlinx.serialization can encode.
 */
package com.zalnotec.instore.battery.model

import kotlinx.serialization.Serializable

@Serializable
data class BatteryStatus(
	val isPresent: Boolean,
	val batteryPercentage: Int,
	val isPluggedIn: Boolean,
	val batteryTemperature: Int,
	val batteryHealth: Int,
	val chargingStatus: Int
)
