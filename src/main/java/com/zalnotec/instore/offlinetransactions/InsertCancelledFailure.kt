/*
 * Reports a failed insert of a cancelled transaction to the caller identified by callbackUid.
 */
package com.zalnotec.instore.offlinetransactions

internal fun OfflineTransactions.sendInsertCancelledFailure(callbackUid: String?) {
    sendFailure(
        Action.INSERT_CANCELLED,
        "Error inserting cancelled transaction",
        callbackUid
    )
}
