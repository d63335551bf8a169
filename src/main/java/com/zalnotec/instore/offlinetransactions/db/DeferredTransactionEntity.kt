/*
 * A Room row for one deferred transaction.
 */
package com.zalnotec.instore.offlinetransactions.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zalnotec.instore.offlinetransactions.model.PaymentType

/**
 * amount feeds getCardTotal, timestamp sets the oldest-first order, and payload is an opaque
 * string that is passed through unchanged.
 */
@Entity(tableName = "deferred_transactions")
data class DeferredTransactionEntity(
    @PrimaryKey @ColumnInfo(name = "pos_checkout_id") val posCheckoutId: String,
    val type: PaymentType,
    val amount: Int,
    val timestamp: String,
    val payload: String
)
