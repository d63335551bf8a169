/*
 * A Room row for one cancelled checkout, holding who cancelled it and when.
 */
package com.zalnotec.instore.offlinetransactions.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zalnotec.instore.offlinetransactions.model.CancellationSource

/**
 * posCheckoutId is the primary key, so at most one cancellation exists per checkout. timestamp is
 * a String, so getAll orders rows by text.
 */
@Entity(tableName = "cancelled_transactions")
data class CancelledTransactionEntity(@PrimaryKey @ColumnInfo(name = "pos_checkout_id") val posCheckoutId: String, val source: CancellationSource, val timestamp: String)
