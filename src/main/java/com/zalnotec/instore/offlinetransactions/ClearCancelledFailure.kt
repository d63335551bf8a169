/*
 * Reports a failed clear-cancelled action through sendFailure, passing a fixed reason and the
 * callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

suspend fun OfflineTransactions.clearCancelledFailure(callbackUid: String?) {
    sendFailure(
        action = Action.CLEAR_CANCELLED,
        reason = "Error clearing cancelled transaction",
        callbackUid = callbackUid
    )
}
