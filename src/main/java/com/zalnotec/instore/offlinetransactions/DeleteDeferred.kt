/*
 * Deletes deferred transactions matching the given data on the IO dispatcher, then reports success
 * or failure back on the main dispatcher.
 */
package com.zalnotec.instore.offlinetransactions

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun OfflineTransactions.deleteDeferred(data: String?, callbackUid: String?) {

    scope.launch(dispatchers.io) {
        try {
            // A null data throws here, so it ends up reported as a failure.
            database.deferredTransactionDao().delete(data!!)
            withContext(dispatchers.main) { sendDeleteDeferredSuccess(callbackUid) }
        } catch (e: Exception) {
            Log.e(OfflineTransactions.TAG, "Error deleting deferred transactions: $e")
            withContext(dispatchers.main) { sendDeleteDeferredFailure(callbackUid) }
        }
    }
}
