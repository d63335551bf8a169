/*
 * Reports a successful delete of the earliest deferred transactions, with no payload.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendDeleteEarliestDeferredSuccess(callbackUid: String?) {
    sendSuccess(Action.DELETE_EARLIEST_DEFERRED, null, callbackUid)
}
