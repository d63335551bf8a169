/*
 * Reports a successful clear of deferred transactions, with no payload.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendClearDeferredSuccess(callbackUid: String?) {
    sendSuccess(Action.CLEAR_DEFERRED, null, callbackUid)
}
