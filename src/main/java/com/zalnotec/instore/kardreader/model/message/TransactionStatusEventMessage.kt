/*
 * Holds a card reader's transaction status report as a serializable value, and can decode the
 * status event and progress from a raw byte payload.
 */
package com.zalnotec.instore.kardreader.model.message

import com.zalnotec.instore.kardreader.model.common.TransactionStatusEvent
import com.zalnotec.instore.kardreader.model.common.TransactionStatusProgress
import kotlinx.serialization.Serializable

/**
 * The byte constructor needs a payload of at least three bytes or indexing throws; byte 0 is
 * widened to Int, while byte 2 is passed as a Byte.
 */
@Serializable
data class TransactionStatusEventMessage(
    val cardReaderDevice: CardReaderDevice,
    val transactionStatusEvent: TransactionStatusEvent?,
    val transactionStatusProgress: TransactionStatusProgress?,
) {
    // The event code is in byte 0 of the payload, the progress code in byte 2.
    constructor(
        device: CardReaderDevice,
        data: ByteArray,
    ) : this(
        cardReaderDevice = device,
        transactionStatusEvent = TransactionStatusEvent.getByValue(data[0].toInt()),
        transactionStatusProgress = TransactionStatusProgress.getByValue(data[2])
    )
}
