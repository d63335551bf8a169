/*
 * Serializable snapshot of a card reader's state: whether it is connected, its battery level, and
 * a nullable USB permission flag and DUKPT counter.
 */
package com.zalnotec.instore.kardreader.model.dynawave

import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import kotlinx.serialization.Serializable

@Serializable
data class DynaWaveStatus private constructor(
    val cardReaderDevice: String,
    val deviceConnected: Boolean,
    val batteryLevel: Int,
    val usbPermission: Boolean?,
    val dukptCounter: Int?,
) {
    /**
     * Stores the CardReaderDevice as its toString() text, so the serialized status carries the
     * device as a plain string.
     */
    constructor(
        cardReaderDevice: CardReaderDevice,
        deviceConnected: Boolean,
        batteryLevel: Int,
        usbPermission: Boolean?,
        dukptCounter: Int?,
    ) : this(
        cardReaderDevice.toString(),
        deviceConnected,
        batteryLevel,
        usbPermission,
        dukptCounter,
    )
}
