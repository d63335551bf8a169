/*
 * Reports a failed delete of the earliest deferred transactions to the caller identified by
 * callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendDeleteEarliestDeferredFailure(callbackUid: String?) {
    sendFailure(
        Action.DELETE_EARLIEST_DEFERRED,
        "Error deleting earliest deferred transactions",
        callbackUid
    )
}
