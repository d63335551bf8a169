/*
 * Reports a failure to get the card total of deferred transactions to the caller.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendGetCardTotalDeferredFailure(callbackUid: String?) {
    sendFailure(
        Action.GET_CARD_TOTAL_DEFERRED,
        "Error getting card total for deferred transactions",
        callbackUid
    )
}
