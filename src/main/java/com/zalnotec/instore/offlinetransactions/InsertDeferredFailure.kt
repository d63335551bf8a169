package com.zalnotec.instore.offlinetransactions

/**
 * Sends a failure response indicating the deferred transaction insertion failed.
 */
internal suspend fun OfflineTransactions.insertDeferredFailure(
    callbackUid: String?
) = sendFailure(
    action = Action.INSERT_DEFERRED,
    reason = "Error inserting deferred transaction",
    callbackUid = callbackUid
)
