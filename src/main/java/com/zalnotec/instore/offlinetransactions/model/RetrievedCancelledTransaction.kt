/*
 * Serializable wrapper holding one cancelled transaction, which may be null.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrievedCancelledTransaction(
    val cancelledTransaction: RetrievedCancelledTransactionData?
)
