/*
 * Maps between incoming request models, Room entities and retrieved data models. Enums leave as
 * lowercase strings and come back in by parsing their uppercase name.
 */
package com.zalnotec.instore.offlinetransactions.db

import com.zalnotec.instore.offlinetransactions.model.CancellationSource
import com.zalnotec.instore.offlinetransactions.model.IncomingCancelledTransaction
import com.zalnotec.instore.offlinetransactions.model.IncomingDeferredTransaction
import com.zalnotec.instore.offlinetransactions.model.PaymentType
import com.zalnotec.instore.offlinetransactions.model.RetrievedCancelledTransactionData
import com.zalnotec.instore.offlinetransactions.model.RetrievedDeferredTransactionData

fun CancelledTransactionEntity.toRetrievedCancelledTransactionData() = RetrievedCancelledTransactionData(
    this.posCheckoutId,
    this.source.toString().lowercase(),
    this.timestamp,
)

/**
 * valueOf throws IllegalArgumentException when the uppercased source names no CancellationSource.
 * For example, "pos" becomes POS, while "store" throws.
 */
fun IncomingCancelledTransaction.toCancelledTransactionEntity() = CancelledTransactionEntity(
    this.posCheckoutId,
    CancellationSource.valueOf(this.source.uppercase()),
    this.timestamp,
)

/**
 * amount is stored but is not copied into the retrieved data.
 */
fun DeferredTransactionEntity.toRetrievedDeferredTransactionData() = RetrievedDeferredTransactionData(
    this.posCheckoutId,
    this.type.toString().lowercase(),
    this.timestamp,
    this.payload,
)

/**
 * An unknown type string makes PaymentType.valueOf throw before any entity is built.
 */
fun IncomingDeferredTransaction.toDeferredTransactionEntity() = DeferredTransactionEntity(
    this.posCheckoutId,
    PaymentType.valueOf(type.uppercase()),
    this.amount,
    this.timestamp,
    this.payload,
)
