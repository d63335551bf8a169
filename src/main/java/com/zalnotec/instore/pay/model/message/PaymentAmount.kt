/*
 * Serializable wrapper holding one integer payment amount.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAmount(
    val amount: Int
)
