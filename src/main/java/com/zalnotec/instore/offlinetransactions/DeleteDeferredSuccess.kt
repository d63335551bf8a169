/*
 * Reports a successful delete of deferred transactions, with no payload.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendDeleteDeferredSuccess(callbackUid: String?) {
    sendSuccess(Action.DELETE_DEFERRED, null, callbackUid)
}
