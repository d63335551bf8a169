package com.zalnotec.instore.offlinetransactions

import android.util.Log

import kotlinx.coroutines.withContext

/**
 * Deletes a cancelled transaction by its POS checkout ID and sends the result to the client.
 *
 * @param posCheckoutId The POS checkout ID to delete
 * @param callbackUid The unique ID for the callback
 */
internal suspend fun OfflineTransactions.deleteCancelled(posCheckoutId: String?, callbackUid: String?) {
    try {
        // A null posCheckoutId makes !! throw, so the client gets a failure response rather than a
        // crash.
        database.cancelledTransactionDao().delete(posCheckoutId!!)
        // Post this work back to the main thread
        withContext(dispatchers.main) {
            // Success is sent only after delete returns without throwing.
            deleteCancelledSuccess(callbackUid)
        }
    } catch (e: Exception) {
        Log.e(OfflineTransactions.TAG, "Error deleting cancelled transaction: $e")
        // Post this work back to the main thread
        withContext(dispatchers.main) {
            deleteCancelledFailure(callbackUid)
        }
    }
}
