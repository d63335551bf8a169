/*
 * Serializable snapshot of a card reader's connection, card, battery, USB permission and counter
 * state, with the device kept as a string.
 */
package com.zalnotec.instore.kardreader.model.edynamo

import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import kotlinx.serialization.Serializable

@Serializable
data class EDynamoStatus private constructor(
    val cardReaderDevice: String,
    val deviceConnected: Boolean,
    val cardInserted: Boolean?,
    val batteryLevel: Int,
    val usbPermission: Boolean?,
    val dukptCounter: Int?
) {
    /**
     * Stores the device through toString, so the serialized value is that type's string form
     * rather than the object itself.
     */
    constructor(cardReaderDevice: CardReaderDevice, deviceConnected: Boolean, cardInserted: Boolean?, batteryLevel: Int, usbPermission: Boolean?, dukptCounter: Int?) : this(cardReaderDevice.toString(), deviceConnected, cardInserted, batteryLevel, usbPermission, dukptCounter)
}
