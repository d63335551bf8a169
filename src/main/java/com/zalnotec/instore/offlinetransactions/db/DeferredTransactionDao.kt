/*
 * Room access to queued deferred transactions, keyed by POS checkout id. Rows are inserted or
 * replaced, then read singly, oldest first or all at once, summed for card payments, and deleted.
 */
package com.zalnotec.instore.offlinetransactions.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeferredTransactionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(deferredTransaction: DeferredTransactionEntity)

    /**
     * Returns the row whose timestamp sorts first as text, or null when the table is empty.
     */
    @Query("SELECT * from deferred_transactions order by timestamp asc limit 1")
    fun getEarliest(): DeferredTransactionEntity?

    @Query("SELECT * from deferred_transactions where pos_checkout_id = :posCheckoutId")
    fun get(posCheckoutId: String): DeferredTransactionEntity?

    @Query("SELECT * from deferred_transactions order by timestamp asc")
    fun getAll(): List<DeferredTransactionEntity>

    /**
     * Only rows whose type column holds CARD are added to the total.
     */
    @Query("SELECT sum(amount) as total from deferred_transactions where type = 'CARD'")
    fun getCardTotal(): Int

    /**
     * Both deletes return the number of rows removed, so a delete of an unknown id returns 0.
     */
    @Query("DELETE from deferred_transactions")
    fun clear(): Int

    @Query("DELETE from deferred_transactions where pos_checkout_id = :posCheckoutId")
    fun delete(posCheckoutId: String): Int
}
