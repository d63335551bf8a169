package com.zalnotec.instore.offlinetransactions

/**
 * Sends a success response indicating the cancelled transaction was deleted.
 */
internal suspend fun OfflineTransactions.deleteCancelledSuccess(
    callbackUid: String?
) = sendSuccess(
    action = Action.DELETE_CANCELLED,
    data = null,
    callbackUid = callbackUid
)
