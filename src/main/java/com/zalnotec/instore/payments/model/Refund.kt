/*
 * Serializable refund request with a reassignable transaction ID, a nullable amount and optional
 * contact details.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

@Serializable
data class Refund(
    var foreignTransactionId: String,
    val amount: Int?,
    val email: String? = "",
    val phoneNumber: String? = ""
)
