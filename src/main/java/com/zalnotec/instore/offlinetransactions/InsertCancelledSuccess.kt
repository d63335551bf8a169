/*
 * Reports a successful insert of a cancelled transaction, with no payload.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendInsertCancelledSuccess(callbackUid: String?) {
    sendSuccess(Action.INSERT_CANCELLED, null, callbackUid)
}
