/*
 * One cancelled transaction as serializable data; all three fields are non-null strings.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrievedCancelledTransactionData(
    val posCheckoutId: String,
    val source: String,
    val timestamp: String
)
