/*
 * Reports a failed get-deferred action through sendFailure, passing a fixed reason and the
 * callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

suspend fun OfflineTransactions.getDeferredFailure(callbackUid: String?) {
    sendFailure(
        action = Action.GET_DEFERRED,
        reason = "Error getting deferred transaction",
        callbackUid = callbackUid
    )
}
