/*
 * Serializable card and merchant details; only cardType may be null, other fields are non-null
 * strings.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class CardInfo(
    val merchantNumber: String,
    val vertical: String,
    val cardType: String?,
    val last4: String,
    val expiration: String,
    val transactionDataSource: String
)
