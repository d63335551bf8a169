/*
 * Holds one payment's amounts, identifiers, receipt contacts and screen flags as a value that
 * kotlinx.serialization can encode and decode.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default Json settings every key must be present when
 * decoding; the nullable ones may hold an explicit null.
 */
@Serializable
data class Payment(val amount: Int,
                   val tipAmount: Int?,
                   val taxAmount: Int?,
                   val foreignTransactionId: String,
                   val receiptPhoneNumber: String?,
                   val receiptEmailAddress: String?,
                   val title: String?,
                   val currency: String?,
                   val tipOnCardReader: Boolean?,
                   val skipSuccessScreen: Boolean?,
                   val skipFailedScreen: Boolean?,
                   val posId: String?)
