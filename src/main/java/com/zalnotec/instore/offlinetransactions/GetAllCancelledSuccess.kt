/*
 * Encodes the retrieved cancelled transactions into one JSON string and sends it as a
 * GET_ALL_CANCELLED success.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.offlinetransactions.model.RetrievedCancelledTransactionData
import com.zalnotec.instore.offlinetransactions.model.RetrievedCancelledTransactionList

/**
 * Sends a success response with the retrieved cancelled transactions.
 */
internal suspend fun OfflineTransactions.getAllCancelledSuccess(
    cancelledTransactions: Array<RetrievedCancelledTransactionData>,
    callbackUid: String?
) {
    // Wrapping the array in a list object gives the JSON one serializable root, and an empty array
    // is still sent as a success.
    val data = json.encodeToString(
        RetrievedCancelledTransactionList.serializer(),
        RetrievedCancelledTransactionList(cancelledTransactions)
    )

    sendSuccess(
        action = Action.GET_ALL_CANCELLED,
        data = data,
        callbackUid = callbackUid
    )
}
