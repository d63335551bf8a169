/*
 * Describes a cancelled checkout; every field lacks a default, so kotlinx.serialization decoding
 * requires all three.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class IncomingCancelledTransaction(
    val posCheckoutId: String,
    val source: String,
    val timestamp: String
)
