/*
 * Holds a payment's original and new values for total, tax, subtotal and tip, identified by posId
 * and transactionNumber.
 */
package com.zalnotec.instore.payments.model.providers.jaltatra

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and property names become the encoded keys by
 * default.
 */
@Serializable
data class ProcessedPayment(
    val posId: String,
    val transactionNumber: String,
    val currency: String,
    val totalOriginal: Int,
    val totalNew: Int,
    val taxOriginal: Int,
    val taxNew: Int,
    val subtotalOriginal: Int,
    val subtotalNew: Int,
    val tipOriginal: Int,
    val tipNew: Int,
)
