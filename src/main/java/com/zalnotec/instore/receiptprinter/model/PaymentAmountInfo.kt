/*
 * Carries a payment's amounts as serializable strings; the tip and both cash-discount amounts may
 * be null.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAmountInfo(
    val subTotal: String,
    val tipAmount: String?,
    val cdAdjustmentAmount: String?,
    val cashDiscountAmount: String?,
    val total: String,
)
