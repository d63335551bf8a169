/*
 * Serializable error record pairing a required code with an optional message.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentError(val code: String, val message: String? = null)
