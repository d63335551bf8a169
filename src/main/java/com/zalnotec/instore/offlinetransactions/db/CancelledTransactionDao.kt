/*
 * Room access to the cancelled_transactions table, keyed by POS checkout id. insert records a
 * cancellation, get and getAll read cancellations back, and clear and delete remove rows.
 */
package com.zalnotec.instore.offlinetransactions.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CancelledTransactionDao {
    /**
     * With REPLACE, inserting a checkout id that already exists overwrites the old row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(cancelledTransaction: CancelledTransactionEntity)

    @Query("SELECT * from cancelled_transactions where pos_checkout_id = :posCheckoutId")
    fun get(posCheckoutId: String): CancelledTransactionEntity?

    @Query("SELECT * from cancelled_transactions order by timestamp asc")
    fun getAll(): List<CancelledTransactionEntity>

    @Query("DELETE from cancelled_transactions")
    fun clear()

    /**
     * Deleting an id that is not stored does nothing.
     */
    @Query("DELETE from cancelled_transactions where pos_checkout_id = :posCheckoutId")
    fun delete(posCheckoutId: String)
}
