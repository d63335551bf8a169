package com.zalnotec.instore.offlinetransactions

/**
 * Sends a success response indicating the deferred transaction was inserted.
 */
internal suspend fun OfflineTransactions.insertDeferredSuccess(
    callbackUid: String?
) = sendSuccess(
    action = Action.INSERT_DEFERRED,
    data = null,
    callbackUid = callbackUid
)
