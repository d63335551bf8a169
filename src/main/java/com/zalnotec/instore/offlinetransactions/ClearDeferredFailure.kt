/*
 * Reports a failed clear of deferred transactions to the caller identified by callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendClearDeferredFailure(callbackUid: String?) {
    sendFailure(
        Action.CLEAR_DEFERRED,
        "Error clearing deferred transactions",
        callbackUid
    )
}
