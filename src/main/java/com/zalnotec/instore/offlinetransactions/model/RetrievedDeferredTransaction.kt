/*
 * Serializable wrapper whose single nullable field holds one deferred transaction record.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrievedDeferredTransaction(
    val deferredTransaction: RetrievedDeferredTransactionData?,
)
