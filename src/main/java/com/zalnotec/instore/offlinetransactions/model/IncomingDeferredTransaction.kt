/*
 * Describes a deferred checkout by type, integer amount, payload text and timestamp, all required
 * when decoded.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class IncomingDeferredTransaction(
    val posCheckoutId: String,
    val type: String,
    val amount: Int,
    val payload: String,
    val timestamp: String
)
