/*
 * Reports a failed get-earliest-deferred action through sendFailure, passing a fixed reason and
 * the callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

suspend fun OfflineTransactions.getEarliestDeferredFailure(callbackUid: String?) {
    sendFailure(
        action = Action.GET_EARLIEST_DEFERRED,
        reason = "Error getting earliest deferred transaction",
        callbackUid = callbackUid
    )
}
