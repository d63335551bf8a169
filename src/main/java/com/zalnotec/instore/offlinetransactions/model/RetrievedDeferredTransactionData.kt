/*
 * Serializable record of four non-null strings; timestamp and payload stay unparsed text.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrievedDeferredTransactionData(
    val posCheckoutId: String,
    val type: String,
    val timestamp: String,
    val payload: String,
)
