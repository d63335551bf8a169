/*
 * Serializable list of cancelled transactions; data-class equality on the Array field compares
 * references, not contents.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrievedCancelledTransactionList(
    val cancelledTransactionList: Array<RetrievedCancelledTransactionData>
)
