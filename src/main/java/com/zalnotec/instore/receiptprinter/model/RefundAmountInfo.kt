/*
 * Carries the refund total as text rather than as a numeric type.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class RefundAmountInfo(
    val total: String
)
