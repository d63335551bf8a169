package com.zalnotec.instore.offlinetransactions

/**
 * Sends a failure response indicating the cancelled transaction deletion failed.
 */
internal suspend fun OfflineTransactions.deleteCancelledFailure(
    callbackUid: String?
) = sendFailure(
    action = Action.DELETE_CANCELLED,
    reason = "Error deleting cancelled transaction",
    callbackUid = callbackUid
)
