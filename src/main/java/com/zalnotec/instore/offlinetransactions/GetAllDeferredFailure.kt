/*
 * Reports a failed get-all-deferred action through sendFailure, passing a fixed reason and the
 * callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

suspend fun OfflineTransactions.getAllDeferredFailure(callbackUid: String?) {
    sendFailure(
        action = Action.GET_ALL_DEFERRED,
        reason = "Error getting all deferred transaction",
        callbackUid = callbackUid
    )
}
