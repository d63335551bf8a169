/*
 * Reports a failed delete of deferred transactions to the caller identified by callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendDeleteDeferredFailure(callbackUid: String?) {
    sendFailure(
        Action.DELETE_DEFERRED,
        "Error deleting deferred transactions",
        callbackUid
    )
}
