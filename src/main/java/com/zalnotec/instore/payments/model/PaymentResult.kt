/*
 * Holds the result of an approved card payment as a serializable record.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing from decoded input; amounts are plain Int values.
 */
@Serializable
data class PaymentResult(
    val authCode: String,
    val foreignTransactionId: String,
    val transactionId: String? = null,
    val invoiceNumber: String? = null,
    val cardInfo: CardInfo,
    val approvedAmount: Int,
    val approvedTaxAmount: Int? = null,
    val approvedTipAmount: Int? = null
)
