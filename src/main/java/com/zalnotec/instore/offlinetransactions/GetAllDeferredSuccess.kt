/*
 * Reports the retrieved deferred transactions for the get-all-deferred action through sendSuccess,
 * with the data sent as a JSON string.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransactionData
import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransactionList

suspend fun OfflineTransactions.getAllDeferredSuccess(
    deferredTransactionList: Array<RetrievedDeferredTransactionData>,
    callbackUid: String?
) {
    // The array is wrapped in RetrievedDeferredTransactionList and encoded with that type's
    // serializer and the shared json instance; an empty array is still sent as a success.
    sendSuccess(
        action = Action.GET_ALL_DEFERRED,
        data = json.encodeToString(RetrievedDeferredTransactionList.serializer(), RetrievedDeferredTransactionList(deferredTransactionList)),
        callbackUid = callbackUid
    )
}
