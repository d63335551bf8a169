/*
 * Persists offline-recorded deferred and cancelled transactions in a local Room database and
 * serves plugin actions that insert, read, delete, clear and total them. `create()` registers the
 * Koin module, `postInitialize()` builds the database from the injected context, and only after
 * that can `handleAction` reach the DAOs. Each action launches a coroutine on `dispatchers.io`,
 * runs the DAO work there, then switches to `dispatchers.main` to report success or failure under
 * the caller's `callbackUid`. Any exception in the inline branches is logged and turned into that
 * action's failure callback, so the caller never waits without an answer.
 */
package com.zalnotec.instore.offlinetransactions

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.offlinetransactions.Action.*
import com.zalnotec.instore.offlinetransactions.db.OfflineTransactionsDB
import com.zalnotec.instore.offlinetransactions.db.toCancelledTransactionEntity
import com.zalnotec.instore.offlinetransactions.db.toDeferredTransactionEntity
import com.zalnotec.instore.offlinetransactions.db.toRetrievedCancelledTransactionData
import com.zalnotec.instore.offlinetransactions.db.toRetrievedDeferredTransactionData
import com.zalnotec.instore.offlinetransactions.model.IncomingCancelledTransaction
import com.zalnotec.instore.offlinetransactions.model.IncomingDeferredTransaction
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject
import org.koin.core.context.loadKoinModules

/**
 * The internal constructor means code outside the module has to go through `create()`, which
 * registers the Koin module before any `inject()` delegate can be resolved.
 */
class OfflineTransactions internal constructor() :
    Plugin<Action>(Config) {

    companion object {
        /**
         * Log tag shared by every error message in this plugin.
         */
        internal const val TAG = "OfflineTransactions"

        fun create(): OfflineTransactions {
            // The module has to be loaded before the plugin injects its dependencies
            loadKoinModules(offlineTransactionsModule)
            return OfflineTransactions()
        }
    }

    /**
     * Stays unset if the Room builder throws in `postInitialize`; any later access then throws
     * `UninitializedPropertyAccessException`, which the inline branches catch and report as
     * failures.
     */
    lateinit var database: OfflineTransactionsDB
    /**
     * Koin's `inject()` is lazy, so the context is looked up on first use in `postInitialize`,
     * after `create()` has loaded the module.
     */
    private val context: Context by inject()

    /**
     * Returns a fresh reference to the generated serializer for `Action` on each read.
     */
    override val actionSerializer: KSerializer<Action>
        get() = Action.serializer()

    /**
     * The base initialization runs first. Then a build failure is only logged, so the plugin stays
     * registered without a database.
     */
    override fun postInitialize() {
        super.postInitialize()
        try {
            // Room's `build()` does not open the file, so errors in opening or migrating the
            // database surface later inside the DAO calls, where each branch's catch handles them.
            database = Room.databaseBuilder(
                context, OfflineTransactionsDB::class.java, "offline-transactions-db"
            ).build()
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing offline transactions: $e")
        }
    }

    /**
     * Returns at once for every action. The result arrives later through a success or failure
     * method keyed by `callbackUid`, which is passed through unchanged and may be null.
     */
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            CLEAR_CANCELLED -> scope.launch(dispatchers.io)  {
                try {
                    database.cancelledTransactionDao().clear()
                    withContext(dispatchers.main) {
                        clearCancelledSuccess(callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing cancelled transaction: $e")
                    withContext(dispatchers.main) {
                        clearCancelledFailure(callbackUid)
                    }
                }
            }
            CLEAR_DEFERRED -> scope.launch(dispatchers.io) {
                try {
                    database.deferredTransactionDao().clear()
                    withContext(dispatchers.main) {
                        sendClearDeferredSuccess(callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing deferred transactions: $e")
                    withContext(dispatchers.main) {
                        sendClearDeferredFailure(callbackUid)
                    }
                }
            }
            // On an empty table `getEarliest()` returns null, the delete is skipped, and the
            // success callback still fires.
            DELETE_EARLIEST_DEFERRED -> scope.launch(dispatchers.io) {
                try {
                    // Reading the earliest row and deleting it by posCheckoutId are two DAO calls in
                    // one transaction, so two requests delete two rows.
                    database.runInTransaction {
                        val deferredTransaction = database.deferredTransactionDao().getEarliest()
                        deferredTransaction?.let {
                            database.deferredTransactionDao().delete(it.posCheckoutId)
                        }
                    }
                    withContext(dispatchers.main) {
                        sendDeleteEarliestDeferredSuccess(callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting earliest deferred transactions: $e")
                    withContext(dispatchers.main) {
                        sendDeleteEarliestDeferredFailure(callbackUid)
                    }
                }
            }
            // The DAO's total is forwarded unchanged; the DAO decides how it is computed.
            GET_CARD_TOTAL_DEFERRED -> scope.launch(dispatchers.io) {
                try {
                    val cardTotal = database.deferredTransactionDao().getCardTotal()
                    withContext(dispatchers.main) {
                        getCardTotalDeferredSuccess(cardTotal, callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting card total for deferred transactions: $e")
                    withContext(dispatchers.main) {
                        sendGetCardTotalDeferredFailure(callbackUid)
                    }
                }
            }
            // An empty table maps to an empty array and is reported as success, not failure.
            GET_ALL_DEFERRED -> scope.launch(dispatchers.io)  {
                try {
                    val deferredTransactions = database.deferredTransactionDao().getAll()
                    val deferredTransactionList = deferredTransactions.map {
                        it.toRetrievedDeferredTransactionData()
                    }.toTypedArray()
                    withContext(dispatchers.main) {
                        getAllDeferredSuccess(deferredTransactionList, callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting all deferred transaction: $e")
                    withContext(dispatchers.main) {
                        getAllDeferredFailure(callbackUid)
                    }
                }
            }
            GET_EARLIEST_DEFERRED -> scope.launch(dispatchers.io)  {
                try {
                    val earliestDeferred = database.deferredTransactionDao().getEarliest()
                    // An empty table is a success with a null payload. Only a thrown exception
                    // leads to `getEarliestDeferredFailure`.
                    val retrievedDeferredTransaction = if (earliestDeferred == null) null
                    else earliestDeferred.toRetrievedDeferredTransactionData()
                    withContext(dispatchers.main) {
                        getEarliestDeferredSuccess(retrievedDeferredTransaction, callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting earliest deferred transaction: $e")
                    withContext(dispatchers.main) {
                        getEarliestDeferredFailure(callbackUid)
                    }
                }
            }
            GET_ALL_CANCELLED -> scope.launch(dispatchers.io)  {
                try {
                    val cancelledTransactions = database.cancelledTransactionDao().getAll()
                    val cancelledTransactionsList = cancelledTransactions.map {
                        it.toRetrievedCancelledTransactionData()
                    }.toTypedArray()
                    withContext(dispatchers.main) {
                        getAllCancelledSuccess(cancelledTransactionsList, callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting all cancelled transactions: $e")
                    withContext(dispatchers.main) {
                        getAllCancelledFailure(callbackUid)
                    }
                }
            }
            // `data` and `callbackUid` go unchanged to `getDeferredTransaction`, which runs inside
            // this IO coroutine and does its own parsing and reporting. Unlike the inline
            // branches, it has no try/catch here.
            GET_DEFERRED -> scope.launch(dispatchers.io) {
                getDeferredTransaction(data, callbackUid)
            }
            // Like `GET_DEFERRED`, this delegates the whole request, including its callbacks, to
            // `getCancelled`.
            GET_CANCELLED -> scope.launch(dispatchers.io)  {
                getCancelled(data, callbackUid)
            }
            // Like `GET_DEFERRED`, this delegates the whole request, including its callbacks, to
            // `deleteCancelled`.
            DELETE_CANCELLED -> scope.launch(dispatchers.io)  {
                deleteCancelled(data, callbackUid)
            }
            // Like `GET_DEFERRED`, this delegates the whole request, including its callbacks, to
            // `deleteDeferred`.
            DELETE_DEFERRED -> scope.launch(dispatchers.io) {
                deleteDeferred(data, callbackUid)
            }
            INSERT_CANCELLED -> scope.launch(dispatchers.io)  {
                try {
                    // A null `data` throws `NullPointerException` at `!!`, and malformed JSON
                    // throws a serialization exception. Both are caught below and reported through
                    // `sendInsertCancelledFailure`.
                    val incomingCancelledTransaction = json.decodeFromString(
                        IncomingCancelledTransaction.serializer(), data!!
                    )
                    // Converts the parsed payload into the Room entity before the insert, so a
                    // conversion error also lands in the failure path.
                    val cancelledTransactionEntity = incomingCancelledTransaction.toCancelledTransactionEntity()
                    database.cancelledTransactionDao().insert(cancelledTransactionEntity)
                    withContext(dispatchers.main) {
                        sendInsertCancelledSuccess(callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error inserting cancelled transaction: $e")
                    withContext(dispatchers.main) {
                        sendInsertCancelledFailure(callbackUid)
                    }
                }
            }
            INSERT_DEFERRED -> scope.launch(dispatchers.io)  {
                try {
                    // The same parsing rules as `INSERT_CANCELLED` apply: null or malformed `data`
                    // ends in `insertDeferredFailure`, and nothing is written.
                    val incomingDeferredTransaction = json.decodeFromString(
                        IncomingDeferredTransaction.serializer(), data!!
                    )
                    val deferredEntity = incomingDeferredTransaction.toDeferredTransactionEntity()
                    // How a duplicate key is handled depends on the DAO's conflict strategy. If
                    // that strategy throws, the catch reports a failure.
                    database.deferredTransactionDao().insert(deferredEntity)
                    withContext(dispatchers.main) {
                        insertDeferredSuccess(callbackUid)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error inserting deferred transaction: $e")
                    withContext(dispatchers.main) {
                        insertDeferredFailure(callbackUid)
                    }
                }
            }
            else -> {}
        }
    }
}
