package com.zalnotec.instore.kardreader.model.common

import kotlinx.serialization.Serializable

/**
 * How far the reader's EMV transaction has got, by the progress code it reports. Serialization
 * encodes the constant name; getByValue returns null for other codes.
 */
@Serializable
enum class TransactionStatusProgress(val progressCode: Byte) {
    WAITING_FOR_USER_TO_INSERT_CARD(1),
    POWERING_UP_CARD(2),
    SELECTING_APPLICATION(3),
    TRANSACTION_ERROR(4);

    companion object {
        fun getByValue(value: Byte) = TransactionStatusProgress.entries.find { it.progressCode == value }
    }
}
