/*
 * A Room database that holds the deferred and cancelled transaction tables and exposes one DAO for
 * each. It is at schema version 1 and exports no schema file.
 */
package com.zalnotec.instore.offlinetransactions.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [DeferredTransactionEntity::class, CancelledTransactionEntity::class],
    version = 1,
    exportSchema = false
)
abstract class OfflineTransactionsDB : RoomDatabase() {
    abstract fun deferredTransactionDao(): DeferredTransactionDao
    abstract fun cancelledTransactionDao(): CancelledTransactionDao
}
