/*
 * Serializable reader-state snapshot; card, USB permission and message fields may be null, while
 * connection and battery may not.
 */
package com.zalnotec.instore.kardreader.model.mdynamo

import kotlinx.serialization.Serializable

@Serializable
data class MDynamoStatus(
    val deviceConnected: Boolean,
    val cardInserted: Boolean?,
    val batteryLevel: Double,
    val usbPermission: Boolean?,
    val lastDisplayMessage: String?,
)
