package com.zalnotec.instore.offlinetransactions

import android.util.Log

import com.zalnotec.instore.offlinetransactions.db.toRetrievedCancelledTransactionData

import kotlinx.coroutines.withContext

/**
 * Retrieves a cancelled transaction by its ID and sends the result to the client.
 *
 * @param posCheckoutId The ID to retrieve the cancelled transaction for
 * @param callbackUid The unique ID for the callback
 */
internal suspend fun OfflineTransactions.getCancelled(posCheckoutId: String?, callbackUid: String?) {
    try {
        // A null posCheckoutId makes !! throw, which the catch below turns into a failure response
        // instead of a crash.
        val cancelledTransaction = database.cancelledTransactionDao()
            .get(posCheckoutId!!)
            ?.toRetrievedCancelledTransactionData()

        // Post this work back to the main thread
        withContext(dispatchers.main) {
            // A missing row gives null here and is still reported as a success.
            getCancelledSuccess(cancelledTransaction, callbackUid)
        }
    } catch (e: Exception) {
        Log.e(OfflineTransactions.TAG, "Error getting cancelled transaction: $e")

        // Post this work back to the main thread
        withContext(dispatchers.main) {
            getCancelledFailure(callbackUid)
        }
    }
}
