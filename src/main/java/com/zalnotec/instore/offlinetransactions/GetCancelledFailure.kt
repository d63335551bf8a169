package com.zalnotec.instore.offlinetransactions

/**
 * Sends a failure response indicating the cancelled transaction could not be retrieved.
 */
internal suspend fun OfflineTransactions.getCancelledFailure(
    callbackUid: String?
) = sendFailure(
    action = Action.GET_CANCELLED,
    reason = "Error getting cancelled transaction",
    callbackUid = callbackUid
)
