package com.zalnotec.instore.offlinetransactions

/**
 * Sends a failure response indicating the cancelled transactions could not be retrieved.
 */
internal suspend fun OfflineTransactions.getAllCancelledFailure(
    callbackUid: String?
) = sendFailure(
    action = Action.GET_ALL_CANCELLED,
    reason = "Error getting all cancelled transactions",
    callbackUid = callbackUid
)
