/*
 * Serializable record of an integer CPU temperature, encoded as the thermal plugin's JSON reply.
 */
package com.zalnotec.instore.thermal.model

import kotlinx.serialization.Serializable

@Serializable
data class SensorReadings(
    val cpu: Int,
)
