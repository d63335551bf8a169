/*
 * Reports a successful clear-cancelled action through sendSuccess with no data payload and the
 * callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

suspend fun OfflineTransactions.clearCancelledSuccess(callbackUid: String?) {
    sendSuccess(
        action = Action.CLEAR_CANCELLED,
        data = null,
        callbackUid = callbackUid
    )
}
