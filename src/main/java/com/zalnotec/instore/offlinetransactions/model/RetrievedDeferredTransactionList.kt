/*
 * Serializable wrapper that holds the retrieved deferred transactions as a single array field.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrievedDeferredTransactionList(
    val deferredTransactionList: Array<RetrievedDeferredTransactionData>
)
