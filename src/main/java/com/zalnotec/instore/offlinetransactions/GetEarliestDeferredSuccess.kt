/*
 * Reports the earliest deferred transaction for the get-earliest-deferred action through
 * sendSuccess, JSON-encoded inside RetrievedDeferredTransaction.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransaction
import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransactionData

suspend fun OfflineTransactions.getEarliestDeferredSuccess(deferredTransaction: RetrievedDeferredTransactionData?, callbackUid: String?) {
    // A null argument is still wrapped, encoded and sent as a success, not as a failure.
    sendSuccess(
        action = Action.GET_EARLIEST_DEFERRED,
        data = json.encodeToString(RetrievedDeferredTransaction.serializer(), RetrievedDeferredTransaction(deferredTransaction)),
        callbackUid = callbackUid
    )
}
