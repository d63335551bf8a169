/*
 * Serializable transaction status events, each keyed by an integer event code from 0 through 8.
 */
package com.zalnotec.instore.kardreader.model.common

import kotlinx.serialization.Serializable

@Serializable
enum class TransactionStatusEvent(val eventCode: Int) {
    NO_EVENTS(0),
    CARD_INSERTED(1),
    CARD_ERROR(2),
    TRANSACTION_PROGRESS_CHANGE(3),
    WAITING_FOR_USER_RESPONSE(4),
    TIMEOUT(5),
    TRANSACTION_TERMINATED(6),
    HOST_CANCELLED_TRANSACTION(7),
    CARD_REMOVED(8);

    companion object {
        /**
         * Linear search over the entries, returning null for any code outside 0..8, so callers
         * must handle unknown events.
         */
        fun getByValue(value: Int) = TransactionStatusEvent.entries.find { it.eventCode == value }
    }
}
