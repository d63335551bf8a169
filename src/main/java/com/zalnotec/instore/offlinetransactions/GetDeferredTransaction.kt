/*
 * Looks up one deferred transaction by POS checkout id and reports the result on the main
 * dispatcher. A found row is converted and passed to getDeferredSuccess. Any exception, including
 * one from a null id, is logged and reported through getDeferredFailure.
 */
package com.zalnotec.instore.offlinetransactions

import android.util.Log
import com.zalnotec.instore.offlinetransactions.db.toRetrievedDeferredTransactionData
import kotlinx.coroutines.withContext

suspend fun OfflineTransactions.getDeferredTransaction(data: String?, callbackUid: String?) {
    try {
        // A missing checkout id is reported back as a failure
        val posCheckoutId = data!!
        // If no row matches the id, the value is null and is still reported as a success.
        val deferredTransaction = database.deferredTransactionDao()
            .get(posCheckoutId)?.toRetrievedDeferredTransactionData()
        withContext(dispatchers.main) {
            getDeferredSuccess(deferredTransaction, callbackUid)
        }
    } catch (e: Exception) {
        Log.e(OfflineTransactions.TAG, "Error getting deferred transaction: $e")
        withContext(dispatchers.main) {
            getDeferredFailure(callbackUid)
        }
    }
}
