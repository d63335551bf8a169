/*
 * Encodes one looked-up cancelled transaction, possibly null, as JSON for a GET_CANCELLED success.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.offlinetransactions.model.RetrievedCancelledTransaction
import com.zalnotec.instore.offlinetransactions.model.RetrievedCancelledTransactionData

/**
 * Sends a success response with the retrieved cancelled transaction.
 */
internal suspend fun OfflineTransactions.getCancelledSuccess(
    cancelledTransaction: RetrievedCancelledTransactionData?,
    callbackUid: String?
) {
    // getCancelled passes null when no row matches the checkout ID, and the wrapper still encodes
    // it, so a missing transaction is reported as a success, not a failure.
    val data = json.encodeToString(
        RetrievedCancelledTransaction.serializer(),
        RetrievedCancelledTransaction(cancelledTransaction)
    )

    sendSuccess(
        action = Action.GET_CANCELLED,
        data = data,
        callbackUid = callbackUid
    )
}
