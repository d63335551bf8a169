/*
 * Reports one looked-up deferred transaction for the get-deferred action through sendSuccess,
 * JSON-encoded inside RetrievedDeferredTransaction.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransaction
import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransactionData

suspend fun OfflineTransactions.getDeferredSuccess(deferredTransaction: RetrievedDeferredTransactionData?, callbackUid: String?) {
    // A null transaction still counts as a success: it is wrapped and encoded rather than sent as
    // a failure.
    sendSuccess(
        action = Action.GET_DEFERRED,
        data = json.encodeToString(RetrievedDeferredTransaction.serializer(), RetrievedDeferredTransaction(deferredTransaction)),
        callbackUid = callbackUid
    )
}
